package com.dalvato.phonebook.contact.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.phonebook.tools.ContactPhotoCache;
import com.dalvato.phonebook2.R;
import com.dalvato.service.event.TEvent;
import com.dalvato.tools.LowPriorityThread;
import com.dalvato.widget.MapCache;

import java.util.ArrayList;

/**
 * Fills contact photos and names in list rows. Cached values are shown at once; misses are
 * resolved on worker threads, and the view updates are queued in mWorkOnUiQueue and run on the UI
 * thread through mHandler.
 */
public final class ContactPhotoAndNameHelper implements AbsListView.OnScrollListener, Runnable {
  private static final String TAG = ContactPhotoAndNameHelper.class.getSimpleName() + " - ";
  private static final int CACHE_SIZE_NAME = 500;

  private final MapCache<Long, String> mNameMapCache = new MapCache<Long, String>(CACHE_SIZE_NAME);
  private final Object SYNC_WAIT = new Object();
  /**
   * Both queues hold at most CACHE_SIZE_NAME (500) entries; add blocks the caller while its queue
   * is full.
   */
  private final SynchronizedQueue<Work> mWorkOnBackgroundQueue =
      new SynchronizedQueue<Work>(CACHE_SIZE_NAME);
  private final SynchronizedQueue<Runnable> mWorkOnUiQueue =
      new SynchronizedQueue<Runnable>(CACHE_SIZE_NAME);
  /**
   * The Handler binds to the looper of the thread that builds this helper, and doUiWork posts
   * there. Build the helper on the UI thread so that view updates run on it.
   */
  private final Handler mHandler = new Handler();
  private final LowPriorityThread mWorkThread;
  private final Context mContext;
  private final ContactAccess mContactAccess;
  private final String mNameUnknown;

  private boolean mForceWorkNow;
  private boolean mDispose;
  /** Set under SYNC_WAIT when the worker is asked to drain the background queue. */
  private boolean mWakePending;

  public ContactPhotoAndNameHelper(Context context) {
    this.mContext = context;
    mContactAccess = ContactAccessFactory.create(context);

    mNameUnknown = context.getString(R.string.unknown_name);
    mWorkThread = new LowPriorityThread(this, getClass().getSimpleName());
    mWorkThread.start();

    // don't set a ScrollListener and make it work immediately by default
    // see setForceWorkNow
    mForceWorkNow = true;
  }

  /**
   * To set the contact photo and name if possible or to schedule a work to retrieve them.
   *
   * @param rowId rowId to know if the view is still showing the right contact
   * @param imageView the image view to receive the logo
   * @param textView the text view to receive the name
   * @param contactId Identifier of the contact, -1 if unknown
   * @param msisdn Msisdn used to find the contact when the contact id is unknown
   */
  public void setImageAndName(final long rowId, final ImageView imageView,
      final TextView textView, final long contactId, final String msisdn) {
    if (AppConfig.DEBUG) {
      Log.d("PHONEBOOK", TAG + "setImageAndName rowId=" + rowId + " contactId=" + contactId
          + " msisdn=" + msisdn);
    }

    Bitmap bitmap = ContactPhotoCache.getPhotoFromCache(contactId);
    if (bitmap != null) {
      imageView.setImageBitmap(bitmap);
    }
    String name = mNameMapCache.get(contactId);
    if (name != null) {
      textView.setText(name);
    }

    // Any miss schedules work. Until that work posts its result, the row shows the default photo
    // and the msisdn, or empty text when msisdn is null.
    if (bitmap == null || name == null) {
      final Work work = new Work();
      work.rowId = rowId;
      work.imageView = imageView;
      work.textView = textView;
      work.contactId = contactId;
      work.msisdn = msisdn;

      // A new thread is started per call instead of waiting for the scroll to go idle, and its
      // result is applied by posting doUiWork.
      if (mForceWorkNow) {
        // don't wait to retrieve the name and the photo
        if (bitmap == null) {
          imageView.setImageBitmap(ContactPhotoCache.getDefaultPhoto(mContext));
        } else {
          imageView.setImageBitmap(bitmap);
        }
        if (name == null) {
          if (msisdn == null) {
            textView.setText("");
          } else {
            textView.setText(msisdn);
          }
        } else {
          textView.setText(name);
        }

        // new thread work
        new Thread(getClass().getSimpleName()) {
          @Override
          public void run() {
            work(work);
            doUiWork(false);
          }
        }.start();
        return;
      } else {
        // get the image/text async; a full queue wakes the worker so that it drains
        if (!mWorkOnBackgroundQueue.offer(work)) {
          synchronized (SYNC_WAIT) {
            mWakePending = true;
            SYNC_WAIT.notify();
          }
          mWorkOnBackgroundQueue.add(work);
        }
      }
    }
    if (bitmap == null) {
      imageView.setImageBitmap(ContactPhotoCache.getDefaultPhoto(mContext));
    } else {
      imageView.setImageBitmap(bitmap);
    }
    if (name == null) {
      if (msisdn == null) {
        textView.setText("");
      } else {
        textView.setText(msisdn);
      }
    } else {
      textView.setText(name);
    }
  }

  /**
   * Work for (contactId, msisdn) in 'work' and then schedule to set the photo and name
   * on the view in the ui thread
   *
   * @param work
   */
  private void work(final Work work) {
    if (AppConfig.DEBUG) {
      Log.d("PHONEBOOK", TAG + "work PhotoAndNameWork work.rowId=" + work.rowId);
    }

    final ImageView imageView = work.imageView;
    // The image view's tag holds the rowId of the row it currently shows. If the view has been
    // recycled for another row, the work is dropped. A null tag never drops it.
    if (imageView.getTag() != null && (Long) imageView.getTag() != work.rowId) {
      if (AppConfig.DEBUG) {
        Log.d("PHONEBOOK", TAG + "ignored");
      }
    } else {

      final TextView textView = work.textView;
      // A one-element array lets the UI runnable below read the contact id that is resolved later
      // in this method.
      final long[] ctcId = new long[] { work.contactId };
      final String msisdn = work.msisdn;

      String name = mNameMapCache.get(ctcId[0]);
      Bitmap bitmap = ContactPhotoCache.getPhotoFromCache(ctcId[0]);

      // find contact id
      if (ctcId[0] == -1 && msisdn != null && name == null) {
        final ContactHandle oContactHandle =
            mContactAccess.getContactHandleWithPhoneNumber(msisdn);
        if (oContactHandle.ContactId == -1) {
          // set asap a default logo and name for the contact on the UI Thread
          // and exit
          mWorkOnUiQueue.add(new Runnable() {
            public void run() {
              imageView.setImageBitmap(ContactPhotoCache.getDefaultPhoto(mContext));
              // The msisdn values "-1" and "-2" show the unknown-name text instead of themselves.
              if (!"-2".equals(msisdn) && !"-1".equals(msisdn)) {
                textView.setText(msisdn);
              } else {
                textView.setText(mNameUnknown);
              }
            }
          });
          return;
        }

        // keep the contact id for later use and store it on the events of this msisdn
        ctcId[0] = oContactHandle.ContactId;
        TEvent.setContactIds(mContext, oContactHandle, msisdn);
      }

      // retrieve the name to display
      if (name == null) {
        name = mContactAccess.getName(ContactAccessFactory.create(ctcId[0]));
        if (name == null) {
          // When no name is found, the contact ids stored for this msisdn are removed and nothing
          // is cached, so a later call looks the contact up again.
          TEvent.removeContactIdsForMsisdn(mContext, msisdn);
          if (!"-2".equals(msisdn) && !"-1".equals(msisdn)) {
            name = msisdn;
          } else {
            name = mNameUnknown;
          }
        } else {
          mNameMapCache.put(ctcId[0], name);
        }
      }

      // always final for sending to the UI thread
      final String n = name;
      // A photo missing from the cache is loaded here, on the worker thread.
      final Bitmap photo = bitmap != null ? bitmap
          : ContactPhotoCache.getPhoto(mContext, mContactAccess, ctcId[0], false);

      // but we need to go through the UI thread to modify the view
      mWorkOnUiQueue.add(new Runnable() {
        public void run() {
          // show photo and name
          imageView.setImageBitmap(photo);
          textView.setText(n);
        }
      });
    }
  }

  /**
   * Retrieve the contact name of a_ContactHandle from the mNameMapCache or
   * from ContactAccess
   *
   * @param a_ContactHandle Handle of the contact
   * @return Return the name
   */
  public String getContactName(final ContactHandle a_ContactHandle) {
    String name = null;
    // A null handle returns null without touching the cache.
    if (a_ContactHandle != null) {
      if (mNameMapCache.containsKey(a_ContactHandle.ContactId)) {
        name = mNameMapCache.get(a_ContactHandle.ContactId);
      } else {
        name = mContactAccess.getName(a_ContactHandle);
        mNameMapCache.put(a_ContactHandle.ContactId, name);
      }
    }
    return name;
  }

  /**
   * remove a name known to be old from the name cache
   *
   * @param contactId the id to remove
   */
  public void removeCache(final long contactId) {
    mNameMapCache.remove(contactId);
  }

  /**
   * Clear all caches
   */
  public void clearCache() {
    mNameMapCache.clear();
    ContactPhotoCache.clearPhotosCache();
  }

  // /////////////////////////////////////////////////////////////
  /* implements OnScrollListener */
  // /////////////////////////////////////////////////////////////

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
      int totalItemCount) {
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
    if (AppConfig.DEBUG) {
      Log.d(
          "PHONEBOOK",
          TAG
              + "scrollState="
              + (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING ? "SCROLL_STATE_FLING"
                  : scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE ? "SCROLL_STATE_IDLE"
                      : "SCROLL_STATE_TOUCH_SCROLL"));
    }
    // An idle state wakes the worker to drain queued work. Any other state turns off immediate
    // work until setForceWorkNow turns it on again.
    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
      // resumes work
      synchronized (SYNC_WAIT) {
        mWakePending = true;
        SYNC_WAIT.notify();
      }
    } else {
      // reveals that there is a scroll of the list,
      mForceWorkNow = false;
    }
  }

  // /////////////////////////////////////////////////////////////
  /* implements Runnable for mWorkThread */
  // /////////////////////////////////////////////////////////////

  @Override
  public void run() {
    ArrayList<Thread> threadList = new ArrayList<Thread>(10);
    // Each wake-up drains the background queue, starting one thread per item, joins all of them,
    // and then posts a single UI pass.
    while (true) {
      synchronized (SYNC_WAIT) {
        if (AppConfig.DEBUG) {
          Log.d("PHONEBOOK", TAG + "waiting...");
        }
        while (!mWakePending && !mDispose) {
          try {
            SYNC_WAIT.wait();
          } catch (InterruptedException e) {
          } // ignored
        }
        mWakePending = false;
        if (AppConfig.DEBUG) {
          Log.d("PHONEBOOK", TAG + "notified");
        }
        // dispose sets mDispose before notifying.
        if (mDispose) {
          if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "mDispose=true, stopping main loop");
          }
          // stops the main thread
          return;
        }
      }
      for (;;) {
        // background work to retrieve correct Contact Handle
        final Work work = mWorkOnBackgroundQueue.remove();
        if (work == null) {
          break;
        } else {
          Thread thread = new Thread(getClass().getSimpleName()) {
            @Override
            public void run() {
              work(work);
            }
          };
          thread.start();
          threadList.add(thread);
        }
      }
      for (Thread thread : threadList) {
        try {
          thread.join();
        } catch (InterruptedException e) {
        }
      }
      threadList.clear();
      doUiWork(false);
    }
  }

  private static final class Work {
    public ImageView imageView;
    public TextView textView;
    public long contactId;
    public String msisdn;
    public long rowId;
  }

  private void doUiWork(final boolean workNow) {
    if (workNow) {
      doUiWorkNow();
    } else {
      mHandler.post(new Runnable() {
        public void run() {
          doUiWorkNow();
        }
      });
    }
  }

  private void doUiWorkNow() {
    for (;;) {
      // Runs queued view updates until the queue is empty.
      final Runnable runnable = mWorkOnUiQueue.remove();
      if (runnable == null) {
        break;
      } else {
        runnable.run();
      }
    }
  }

  /**
   * set force to work now
   *
   * @param forceWorkNow
   */
  public void setForceWorkNow(final boolean forceWorkNow) {
    this.mForceWorkNow = forceWorkNow;
  }

  /**
   * Dispose the this object (stops the working thread)
   */
  public void dispose() {
    if (AppConfig.DEBUG) {
      Log.d("PHONEBOOK", TAG + "dispose");
    }
    mDispose = true;
    synchronized (SYNC_WAIT) {
      SYNC_WAIT.notify();
    }
  }

  /**
   * A fixed-capacity ring buffer. remove returns null when the queue is empty instead of blocking,
   * and add blocks until there is room. With capacity 500, the index after 499 wraps to 0.
   */
  private static class SynchronizedQueue<V> {
    private final Object[] elements;
    private int head;
    private int tail;
    private int size;

    public SynchronizedQueue(final int capacity) {
      this.elements = new Object[capacity];
      this.head = 0;
      this.tail = 0;
      this.size = 0;
    }

    @SuppressWarnings("unchecked")
    public synchronized V remove() {
      if (size == 0) {
        return null;
      } else {
        final V r = (V) elements[head];
        ++head;
        --size;
        if (head == elements.length) {
          head = 0;
        }
        // Wakes any add that is waiting for room.
        notifyAll();
        return r;
      }
    }

    public synchronized boolean offer(final V newValue) {
      if (size == elements.length) {
        return false;
      }
      add(newValue);
      return true;
    }

    public synchronized void add(final V newValue) {
      while (size == elements.length) { // wait until there is room in the queue
        try {
          wait();
        } catch (final InterruptedException ex) {
        } // ignored
      }
      elements[tail] = newValue; // put the element in the queue
      ++tail;
      ++size;

      if (tail == elements.length) {
        tail = 0;
      }
      notifyAll();
    }
  }
}
