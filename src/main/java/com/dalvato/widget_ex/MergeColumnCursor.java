/*
 * Presents two child cursors as one, joined column-wise. Each merged row pairs a cursor-1 row and
 * a cursor-2 row whose column-0 ids are equal, or holds just one side when the other has no such
 * id. Both children are walked in step, assuming ids ascend in column 0. onMove keeps the next
 * unread position of each child and the per-row flags mHasData1/mHasData2, and the typed getters
 * read those flags to route a column to a child or return an empty value. getCount runs the same
 * walk on its own and restores the child positions afterwards, and lifecycle and observer calls
 * are forwarded to both children.
 */
package com.dalvato.widget_ex;

import android.database.AbstractCursor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.util.ArrayList;

/**
 * Cursor exposing the columns of two child cursors side by side, the rows
 * being matched by comparatively iterating through the two child cursors on
 * the id held in their first column
 */
public class MergeColumnCursor extends AbstractCursor {

	private static final String TAG = "MergeColumnCursor - ";
	private Cursor mCursor1;
	private Cursor mCursor2;
	/**
	 * Index of the first merged column taken from cursor 2; lower indexes map straight to cursor
	 * 1.
	 */
	private int mFirstPosCursor2;

	/**
	 * Whether the current merged row has a cursor-1 row (and, next, a cursor-2 row); set by onMove
	 * and read by every getter.
	 */
	private boolean mHasData1;
	private boolean mHasData2;

	/**
	 * Child positions just past the rows consumed by the current merged row, so a forward move can
	 * resume the walk there instead of restarting.
	 */
	private int mNextPos1;
	private int mNextPos2;

	public MergeColumnCursor(Cursor a_Cursor1, Cursor a_Cursor2,
			int a_FirstPosCursor2) {
		mCursor1 = a_Cursor1;
		mCursor2 = a_Cursor2;
		mFirstPosCursor2 = a_FirstPosCursor2;

		// The shared observer resets the merged position when either child changes, so the next
		// move rebuilds the walk from the start.
		mCursor1.registerDataSetObserver(mObserver);
		mCursor2.registerDataSetObserver(mObserver);
	}

	@Override
	public int getCount() {

		int count = 0;
		// The walk moves both children, so their positions are saved here and restored at the end;
		// onMove and the getters rely on where the children sit.
		int pos1 = mCursor1.getPosition();
		int pos2 = mCursor2.getPosition();

		if (mCursor1.moveToFirst()) {

			long _id_1 = mCursor1.getLong(0);

			if (mCursor2.moveToFirst()) {

				long _id_2 = mCursor2.getLong(0);

				while (true) {

					// Matching ids form one merged row; when one side then runs out, each
					// remaining row of the other side adds one.
					if (_id_2 == _id_1) {
						++count;

						if (!mCursor1.moveToNext()) {
							// Cursor 2's current row was just counted with the match, hence the
							// minus one.
							count += mCursor2.getCount() - mCursor2.getPosition() - 1;
							break;
						}

						_id_1 = mCursor1.getLong(0);

						if (!mCursor2.moveToNext()) {
							// Cursor 1 has already moved onto a row not yet counted, so its
							// remaining rows are counted including the current one.
							count += mCursor1.getCount() - mCursor1.getPosition();
							break;
						}

						_id_2 = mCursor2.getLong(0);
					}

					if (_id_1 < _id_2) {
						// skip specimen of cursor1
						boolean canContinue = true;

						// Each advance adds one row; the loop stops once cursor 1 reaches or
						// passes cursor 2's id, leaving the outer loop to compare again.
						while (mCursor1.moveToNext()) {
							_id_1 = mCursor1.getLong(0);
							++count;
							if (_id_1 >= _id_2) {
								canContinue = false;
								break;
							}
						}

						// Cursor 1 ran out before reaching cursor 2's id, so every remaining
						// cursor-2 row, current included, is a merged row of its own.
						if (canContinue) {
							count += mCursor2.getCount() - mCursor2.getPosition();
							break;
						}
					}

					if (_id_1 > _id_2) {
						// skip specimen of cursor2
						boolean canContinue = true;

						while (mCursor2.moveToNext()) {
							_id_2 = mCursor2.getLong(0);
							++count;
							if (_id_2 >= _id_1) {
								canContinue = false;
								break;
							}
						}

						if (canContinue) {
							count += mCursor1.getCount() - mCursor1.getPosition();
							break;
						}
					}
				}

			} else {
				// Cursor 2 is empty and cursor 1 sits at position 0 here, so this adds all of
				// cursor 1's rows.
				count += mCursor1.getCount() - mCursor1.getPosition();
			}

		} else {
			if (mCursor2.getCount() > 0) {
				count += mCursor2.getCount();
			}

			else {
				count = 0;
			}

		}

		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "getCount = " + count);
		}

		mCursor1.moveToPosition(pos1);
		mCursor2.moveToPosition(pos2);

		return count;
	}

	/**
	 * Setting AbstractCursor's mPos to -1 makes the next moveToPosition call onMove with
	 * oldPosition -1, which restarts the merge.
	 */
	private DataSetObserver mObserver = new DataSetObserver() {

		@Override
		public void onChanged() {

			// Reset cached value
			mPos = -1;
		}

		@Override
		public void onInvalidated() {
			// Reset cached value
			mPos = -1;
		}

	};

	@Override
	public boolean onMove(int oldPosition, int newPosition) {

		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "oldPosition = " + oldPosition
					+ ", newPosition = " + newPosition);
		}

		int currentMergedPos = 0;

		// Only forward moves can resume from mNextPos1/mNextPos2; a first move or a backward move
		// restarts at merged position -1 with both children at row 0.
		if (oldPosition == -1) {
			// We need to reset the merge
			mNextPos1 = mNextPos2 = 0;
			currentMergedPos = -1;
		} else if (oldPosition < newPosition) {
			currentMergedPos = oldPosition;
		} else {
			// Moving backwards: restart the merge from the beginning
			mNextPos1 = mNextPos2 = 0;
			currentMergedPos = -1;
		}

		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "mNextPos1 = " + mNextPos1);
		}

		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "mNextPos2 = " + mNextPos2);
		}

		boolean next1, next2;

		// A saved position of 0 means that child has consumed nothing yet, so it is put on its
		// first row.
		if (mNextPos1 == 0 && mNextPos2 == 0) {
			next1 = mCursor1.moveToFirst();
			next2 = mCursor2.moveToFirst();
		} else if (mNextPos1 == 0) {
			next1 = mCursor1.moveToFirst();
			next2 = mCursor2.moveToPosition(mNextPos2);
		} else if (mNextPos2 == 0) {
			next1 = mCursor1.moveToPosition(mNextPos1);
			next2 = mCursor2.moveToFirst();
		} else {
			next1 = mCursor1.moveToPosition(mNextPos1);
			next2 = mCursor2.moveToPosition(mNextPos2);
		}

		// The loop will continue as long as either cursor has data
		long _id1, _id2;

		while (next1 || next2) {

			// Retrieve the id of current cursor 1 specimen
			if (next1) {
				_id1 = mCursor1.getLong(0);
			} else {
				// -1 marks an exhausted child; a row whose id is -1 takes the same branch.
				_id1 = -1;
			}

			// Retrieve the id of current cursor 2 specimen
			if (next2) {
				_id2 = mCursor2.getLong(0);
			} else {
				_id2 = -1;
			}

			// Compare them against each others
			if (_id1 == -1) {
				mHasData1 = false;
				mHasData2 = true;
				++mNextPos2;
			} else if (_id2 == -1) {
				mHasData1 = true;
				mHasData2 = false;
				++mNextPos1;
			} else if (_id1 == _id2) {
				mHasData1 = true;
				mHasData2 = true;
				++mNextPos1;
				++mNextPos2;
			} else if (_id1 > _id2) {
				mHasData1 = false;
				mHasData2 = true;
				++mNextPos2;
			} else {
				mHasData1 = true;
				mHasData2 = false;
				++mNextPos1;
			}

			// Children advance only while the target row lies ahead; on reaching it they stay on
			// the rows the getters must read.
			if (++currentMergedPos < newPosition) {
				if (mHasData1) {
					next1 = mCursor1.moveToNext();
				}

				if (mHasData2) {
					next2 = mCursor2.moveToNext();
				}

			}

			if (currentMergedPos >= newPosition) {
				if (AppConfig.DEBUG) {
					Log.d("PHONEBOOK", TAG + "mNextPos1 = " + mNextPos1);
				}

				if (AppConfig.DEBUG) {
					Log.d("PHONEBOOK", TAG + "mNextPos2 = " + mNextPos2);
				}

				if (AppConfig.DEBUG) {
					Log.d("PHONEBOOK", TAG + "return true");
				}

				return true;
			}
		}

		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "return false");
		}

		// Both children ran out before the requested merged row, so the move fails.
		return false;

	}

	@Override
	public String getString(int column) {
		// Columns below mFirstPosCursor2 map to cursor 1 unchanged and the rest are shifted; with
		// mFirstPosCursor2 = 3, column 4 reads cursor 2 column 1. A side absent from the current
		// row yields null.
		if (column < mFirstPosCursor2) {
			// column of Cursor 1
			if (mHasData1) {
				return mCursor1.getString(column);
			} else {
				return null;
			}

		} else {
			// column of Cursor 2
			if (mHasData2) {
				return mCursor2.getString(column - mFirstPosCursor2);
			} else {
				return null;
			}
		}

	}

	@Override
	public short getShort(int column) {
		// Same routing as getString; a side absent from the current row reads as 0, as in the
		// other numeric getters.
		if (column < mFirstPosCursor2) {
			// column of Cursor 1
			if (mHasData1) {
				return mCursor1.getShort(column);
			} else {
				return 0;
			}
		} else {
			// column of Cursor 2
			if (mHasData2) {
				return mCursor2.getShort(column - mFirstPosCursor2);
			} else {
				return 0;
			}
		}
	}

	@Override
	public int getInt(int column) {
		if (column < mFirstPosCursor2) {
			// column of Cursor 1
			if (mHasData1) {
				return mCursor1.getInt(column);
			} else {
				return 0;
			}

		} else {
			// column of Cursor 2
			if (mHasData2) {
				return mCursor2.getInt(column - mFirstPosCursor2);
			} else {
				return 0;
			}

		}
	}

	@Override
	public long getLong(int column) {
		if (column < mFirstPosCursor2) {
			// column of Cursor 1
			if (mHasData1) {
				return mCursor1.getLong(column);
			} else {
				return 0;
			}

		} else {
			// column of Cursor 2
			if (mHasData2) {
				return mCursor2.getLong(column - mFirstPosCursor2);
			} else {
				return 0;
			}

		}
	}

	@Override
	public float getFloat(int column) {
		if (column < mFirstPosCursor2) {
			// column of Cursor 1
			if (mHasData1) {
				return mCursor1.getFloat(column);
			} else {
				return 0;
			}

		} else {
			// column of Cursor 2
			if (mHasData2) {
				return mCursor2.getFloat(column - mFirstPosCursor2);
			} else {
				return 0;
			}

		}
	}

	@Override
	public double getDouble(int column) {
		if (column < mFirstPosCursor2) {
			// column of Cursor 1
			if (mHasData1) {
				return mCursor1.getDouble(column);
			} else {
				return 0;
			}

		} else {
			// column of Cursor 2
			if (mHasData2) {
				return mCursor2.getDouble(column - mFirstPosCursor2);
			} else {
				return 0;
			}

		}
	}

	@Override
	public boolean isNull(int column) {
		// An absent side reports true, so a missing row can be told apart from a stored zero.
		if (column < mFirstPosCursor2) {
			// column of Cursor 1
			if (mHasData1) {
				return mCursor1.isNull(column);
			} else {
				return true;
			}

		} else {
			// column of Cursor 2
			if (mHasData2) {
				return mCursor2.isNull(column - mFirstPosCursor2);
			} else {
				return true;
			}

		}
	}

	@Override
	public byte[] getBlob(int column) {
		if (column < mFirstPosCursor2) {
			// column of Cursor 1
			if (mHasData1) {
				return mCursor1.getBlob(column);
			} else {
				return null;
			}

		} else {
			// column of Cursor 2
			if (mHasData2) {
				return mCursor2.getBlob(column - mFirstPosCursor2);
			} else {
				return null;
			}

		}
	}

	@Override
	public String[] getColumnNames() {

		// Cursor 1's names come first, then cursor 2's; the getters' routing lines up with this
		// order only when mFirstPosCursor2 equals cursor 1's column count.
		ArrayList<String> columns = new ArrayList<String>();

		String[] cursor1_columns = mCursor1.getColumnNames();

		for (int i = 0; i < cursor1_columns.length; i++) {
			columns.add(cursor1_columns[i]);
		}

		cursor1_columns = mCursor2.getColumnNames();
		for (int i = 0; i < cursor1_columns.length; i++) {
			columns.add(cursor1_columns[i]);
		}

		String[] to_return = new String[columns.size()];
		columns.toArray(to_return);

		return to_return;
	}

	@Override
	public void deactivate() {
		mCursor1.deactivate();
		mCursor2.deactivate();
	}

	@Override
	public void close() {
		mCursor1.close();
		mCursor2.close();
	}

	@Override
	public void registerContentObserver(ContentObserver observer) {
		// Forwarded to both children, so the observer can be notified by a change in either.
		mCursor1.registerContentObserver(observer);
		mCursor2.registerContentObserver(observer);
	}

	@Override
	public void unregisterContentObserver(ContentObserver observer) {
		mCursor1.unregisterContentObserver(observer);
		mCursor2.unregisterContentObserver(observer);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		mCursor1.registerDataSetObserver(observer);
		mCursor2.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		mCursor1.unregisterDataSetObserver(observer);
		mCursor2.unregisterDataSetObserver(observer);
	}

	@Override
	public boolean requery() {
		// Stops at the first failure, so cursor 2 is not requeried when cursor 1 fails.
		boolean cursor1Requeried = mCursor1.requery();

		if (!cursor1Requeried) {
			return false;
		}

		boolean cursor2Requeried = mCursor2.requery();

		if (!cursor2Requeried) {
			return false;
		}

		return true;
	}

	/**
	 * Reports whether the current merged row includes a cursor-1 row, as set by the last onMove.
	 */
	public boolean hasDataOnCursor1() {
		return mHasData1;
	}

	public boolean hasDataOnCursor2() {
		return mHasData2;
	}

}
