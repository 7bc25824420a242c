/*
 * Keeps an ordered list of IAdditionalPIM handlers and passes each contact operation on to them,
 * so that several handlers can act as one. Some calls go to every handler in order (init,
 * getFields, load, save, delete). Some gather a result across all of them (supportedFieldsCount
 * sums, getFilledFields passes a write position along, hashCode folds). Others stop at the first
 * handler that answers (isSupported, getFieldDataType, getAttributes, stringArraySize,
 * isCompound), or pick handlers whose getType() equals the field. Handlers added after init() are
 * not given the context by this class, so add them before calling init().
 */
package com.dalvato.sync.client.pim;

import android.content.Context;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.encoder.pim.BFields;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.pim.api.IAdditionalPIM;
import com.dalvato.sync.client.engine.pim.api.PIMItem;
import com.dalvato.utils.BUtils;

import java.util.ArrayList;

public class ListIAdditionalPIM{

  private final static String TAG = "ListIAdditionalPIM - ";
  
  /**
   * Holds handlers in the order they were added, and that order decides which handler answers
   * first in the first-match lookups. Only add() puts elements in, and it rejects null, so every
   * element can be cast to IAdditionalPIM. Duplicates are allowed.
   */
  private ArrayList mListIAdditionalPIM = new ArrayList();

  /**
   * Set only by init() and kept until the next init(); clear() leaves it in place.
   */
  private Context mContext;
  
  /**
   * Drops all handlers but keeps mContext, so handlers added afterwards need another init() call.
   */
  public void clear()
  {
        if (AppConfig.DEBUG)
          Log.d("PHONEBOOK", TAG + "clear : ");

        if(mListIAdditionalPIM!= null)
        {
          mListIAdditionalPIM.clear();
        }
        else
        {
          if (AppConfig.DEBUG)
            Log.e("PHONEBOOK", TAG + "clear error mListIAdditionalPIM null");
        }
  }

  /**
   * Returns true when the handler is appended and false for a null handler. Adding the same
   * handler twice means every broadcast call reaches it twice.
   */
  public boolean add(IAdditionalPIM a_IAdditionalPIM)
  {
      boolean result = false;
      if (AppConfig.DEBUG)
        Log.d("PHONEBOOK", TAG + "add : ");

      if(a_IAdditionalPIM != null)
      {
        if(mListIAdditionalPIM!= null)
        {
          result = mListIAdditionalPIM.add(a_IAdditionalPIM);
        }
        else
        {
          result = false;
          if (AppConfig.DEBUG)
            Log.e("PHONEBOOK", TAG + "add error mListIAdditionalPIM null");
        }
     }
     else
     {
       result = false;
       if (AppConfig.DEBUG)
         Log.e("PHONEBOOK", TAG + "add error paremeter null");
     }
     return result;
  }

  /**
   * ArrayList.remove(Object) removes only the first element equal to the argument and returns
   * false if none matches.
   */
  public boolean remove(IAdditionalPIM a_IAdditionalPIM)
  {
      boolean result = false;
      if (AppConfig.DEBUG)
        Log.d("PHONEBOOK", TAG + "remove : ");

      if(a_IAdditionalPIM != null)
      {
        if(mListIAdditionalPIM!= null)
        {
          result = mListIAdditionalPIM.remove(a_IAdditionalPIM);
        }
        else
        {
        	result = false;
          if (AppConfig.DEBUG)
            Log.e("PHONEBOOK", TAG + "remove error mListIAdditionalPIM null");
      
        }
     }
     else
     {
    	 result = false;
       if (AppConfig.DEBUG)
         Log.e("PHONEBOOK", TAG + "remove error paremeter null");
     }
     return result;
  }

  /**
   * Stores the context first, then hands it to each handler present at this moment.
   */
  public void init(Context a_Context)
  {
    if (AppConfig.DEBUG)
      Log.d("PHONEBOOK", TAG + "init : ");
    mContext = a_Context;
    if(mListIAdditionalPIM != null && mListIAdditionalPIM.size()>0)
    {
      for(int i=0; i < mListIAdditionalPIM.size(); i++)
      {
        IAdditionalPIM additionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
                
        additionPIMClass.init(mContext);
      }
    }
  }

  /**
   * Adds up every handler's count, for example 3 and 2 give 5; an empty list gives 0.
   */
  public int supportedFieldsCount() {
    if (AppConfig.DEBUG)
      Log.d("PHONEBOOK", TAG + "supportedFieldsCount : ");
    int iSupFields =0;

    if(mListIAdditionalPIM != null && mListIAdditionalPIM.size()>0)
    {
      for(int i=0; i < mListIAdditionalPIM.size(); i++)
      {
        IAdditionalPIM additionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
        
        iSupFields += additionPIMClass.supportedFieldsCount();
       }
    }
    if (AppConfig.DEBUG)
      Log.d("PHONEBOOK", TAG + "supportedFieldsCount : iSupFields " + iSupFields);

    return iSupFields;
  }

  /**
   * Stops at the first handler that supports the field and attribute pair; false when none does or
   * the list is empty.
   */
  public boolean isSupported(int a_FieldId, int a_AttributesId) {
    if (AppConfig.DEBUG)
      Log.d("PHONEBOOK", TAG + "getFields : ");
      
      if(mListIAdditionalPIM != null && mListIAdditionalPIM.size()>0)
      {
        for(int i=0; i < mListIAdditionalPIM.size(); i++)
        {
          IAdditionalPIM additionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
          
          if(additionPIMClass.isSupported(a_FieldId, a_AttributesId))
          {
            return true;
          }
        }
      }
    return false;
  }

  /**
   * Each handler receives the same BFields in list order, so what one handler puts in is visible
   * to the next.
   */
  public void getFields(BFields a_Fields) {
      if (AppConfig.DEBUG)
        Log.d("PHONEBOOK", TAG + "getFields : ");
        
        if(mListIAdditionalPIM != null && mListIAdditionalPIM.size()>0)
        {
          for(int i=0; i < mListIAdditionalPIM.size(); i++)
          {
            IAdditionalPIM additionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
            
            additionPIMClass.getFields(a_Fields);
          }
        }
      }

  /**
   * Passes a write position along the chain: each handler starts at the position the previous one
   * returned. For example, with a_Pos 4, a first handler that writes two ids returns 6 and the
   * second starts at 6. With no handlers, a_Pos comes back unchanged.
   */
  public int getFilledFields(int[] a_Fields,
                                      int a_Pos) {
    if (AppConfig.DEBUG)
      Log.d("PHONEBOOK", TAG + "getFields : ");
      
      int pos = a_Pos;
      if(mListIAdditionalPIM != null && mListIAdditionalPIM.size()>0)
      {
        for(int i=0; i < mListIAdditionalPIM.size(); i++)
        {
          IAdditionalPIM additionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
          
          pos = additionPIMClass.getFilledFields(a_Fields,pos);
        }
      }
      if (AppConfig.DEBUG)
        Log.d("PHONEBOOK", TAG + "supportedFieldsCount : pos "+pos);

    return pos;
  }

  /**
   * Sends the call only to handlers whose getType() equals the field. The loop does not break, so
   * if two handlers share a type, the last one's count is kept. Returns 0 when none matches.
   */
  public int countValues(int a_Field) {
      if (AppConfig.DEBUG)
        Log.d("PHONEBOOK", TAG + "countValues : ");
      int icountValues = 0;
      if(mListIAdditionalPIM != null && mListIAdditionalPIM.size()>0)
      {
        for(int i=0; i < mListIAdditionalPIM.size(); i++)
        {
          IAdditionalPIM additionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
          if(a_Field == additionPIMClass.getType())
          {
            icountValues = additionPIMClass.countValues(a_Field);
          }
          
        }
      }
      if (AppConfig.DEBUG)
        Log.d("PHONEBOOK", TAG + "supportedFieldsCount : icountValues "+icountValues);

      return icountValues;
  }

  /**
   * Every handler loads its part of the same item, in list order.
   */
  public void load(PIMItem a_PimItem) {
    if (AppConfig.DEBUG)
      Log.d("PHONEBOOK", TAG + "load : a_RawContactId ");

    if(mListIAdditionalPIM != null && mListIAdditionalPIM.size()>0)
    {
      for(int i=0; i < mListIAdditionalPIM.size(); i++)
      {
        IAdditionalPIM additionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
        additionPIMClass.load(a_PimItem);
      }
    }
  }

  /**
   * a_Update is passed through unchanged to every handler.
   */
  public void save(PIMItem a_PimItem,
                                boolean a_Update) {  
    if (AppConfig.DEBUG)
      Log.d("PHONEBOOK", TAG + "save : a_PimItem");

    if(mListIAdditionalPIM != null && mListIAdditionalPIM.size()>0)
    {
      for(int i=0; i < mListIAdditionalPIM.size(); i++)
      {
        IAdditionalPIM additionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
        additionPIMClass.save(a_PimItem, a_Update);
      }
    }
  }

  /**
   * Every handler gets the item in order; a handler with nothing stored for it is still called.
   */
  public void delete(PIMItem a_PimItem) 
  {
    if (AppConfig.DEBUG)
      Log.d("PHONEBOOK", TAG + "delete : a_PimItem ");

    if(mListIAdditionalPIM != null && mListIAdditionalPIM.size()>0)
    {
      for(int i=0; i < mListIAdditionalPIM.size(); i++)
      {
        IAdditionalPIM additionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
        additionPIMClass.delete(a_PimItem);
      }
    }
  }

  /**
   * A SyncException thrown by one handler leaves this loop, so the handlers after it are not
   * called for this id.
   */
  public void delete(String a_Id) throws SyncException {
    if (AppConfig.DEBUG)
      Log.d("PHONEBOOK", TAG + "delete : a_Id " + a_Id);
    if(mListIAdditionalPIM != null && mListIAdditionalPIM.size()>0)
    {
      for(int i=0; i < mListIAdditionalPIM.size(); i++)
      {
        IAdditionalPIM additionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
              
        additionPIMClass.delete(a_Id);
      }
    }
  }




  /**
   * Returns the array from the first handler whose type matches and ignores the rest; null when no
   * handler matches.
   */
  public String[] getStringArray(int a_Field,
                                  int a_Index) {
    if (AppConfig.DEBUG)
      Log.d("PHONEBOOK", TAG + "getStringArray : a_Field " + a_Field);
      
      
      if(mListIAdditionalPIM != null && mListIAdditionalPIM.size()>0)
      {
        for(int i=0; i < mListIAdditionalPIM.size(); i++)
        {
          IAdditionalPIM additionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
          if(a_Field == additionPIMClass.getType())
          {
            return additionPIMClass.getStringArray(a_Field,a_Index);
          }
        }
      }
      return null;
  }

  /**
   * Unlike getStringArray, this does not stop at the first match: every handler of the matching
   * type receives the values. With DEBUG on, the log line calls a_Values.toString(), so a null
   * a_Values throws NullPointerException before any handler is reached.
   */
  public void setStringArray(int a_Field,
                                  int a_Index,
                                  int a_Attributes,
                                  String[] a_Values) {
    if (AppConfig.DEBUG)
      Log.d("PHONEBOOK", TAG + "setStringArray : a_Field " + a_Field
            + "a_Index " + a_Index + "a_Attributes" + a_Attributes + "a_Values" + a_Values.toString());


        if(mListIAdditionalPIM != null && mListIAdditionalPIM.size()>0)
        {
          for(int i=0; i < mListIAdditionalPIM.size(); i++)
          {
            IAdditionalPIM additionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
            if(a_Field == additionPIMClass.getType())
            {
              additionPIMClass.setStringArray(a_Field,
                                          a_Index,
                                  a_Attributes,
                                   a_Values);
            }
          }
        }
  }

  /**
   * Skips handlers that return a negative value and returns the first non-negative one; for
   * example, results of -1 then 2 give 2. If none answers, 0 is returned.
   */
  public int getFieldDataType(final int a_Field) {
    if (AppConfig.DEBUG)
      Log.d("PHONEBOOK", TAG + "getFieldDataType : a_Field " + a_Field);
      
      if(mListIAdditionalPIM != null && mListIAdditionalPIM.size()>0)
      {
        for(int i=0; i < mListIAdditionalPIM.size(); i++)
        {
          IAdditionalPIM additionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
          int attr = additionPIMClass.getFieldDataType(a_Field);
          if(attr >=0)
          {
            return attr;
          }
        }
      }
    return 0;
  }

  /**
   * Uses the same first non-negative rule as getFieldDataType, with 0 when no handler answers.
   */
  public int getAttributes(final int a_Field,final int a_Index) {
    if (AppConfig.DEBUG)
      Log.d("PHONEBOOK", TAG + "getAttributes : a_Field " + a_Field + "a_Index " + a_Index);

      if(mListIAdditionalPIM != null && mListIAdditionalPIM.size()>0)
      {
        for(int i=0; i < mListIAdditionalPIM.size(); i++)
        {
          IAdditionalPIM additionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
          int attr = additionPIMClass.getAttributes(a_Field, a_Index);
          if(attr >=0)
          {
            return attr;
          }
        }
      }
    return 0;
  }

  /**
   * Returns the first non-negative size. Because the fallback is 0, a caller cannot tell an
   * unknown field from an empty one.
   */
  public int stringArraySize(final int a_Field) {
    if (AppConfig.DEBUG)
      Log.d("PHONEBOOK", TAG + "getAttributes : a_Field " + a_Field);

      if(mListIAdditionalPIM != null && mListIAdditionalPIM.size()>0)
      {
        for(int i=0; i < mListIAdditionalPIM.size(); i++)
        {
          IAdditionalPIM additionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
          int size = additionPIMClass.stringArraySize(a_Field);
          if(size >=0)
          {
             return size ;
          }
        }
      }

      return 0;
  }
  /**
   * True as soon as any handler reports the field as compound.
   */
  public boolean isCompound(int a_Field) {
    if (AppConfig.DEBUG)
      Log.d("PHONEBOOK", TAG + "getAttributes : a_Field " + a_Field);

      if(mListIAdditionalPIM != null && mListIAdditionalPIM.size()>0)
      {
        for(int i=0; i < mListIAdditionalPIM.size(); i++)
        {
          IAdditionalPIM additionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
          boolean compound = additionPIMClass.isCompound(a_Field);
          if(compound)
          {
            return true;
          }
        }
      }

      return false;
  }

  /**
   * Starts from -1 and folds in each handler's hash with BUtils.combineHash, in list order. The
   * value follows the current handlers, so it changes when handlers are added or removed; an empty
   * list gives -1.
   */
  @Override
public int hashCode() {
    if (AppConfig.DEBUG)
      Log.d("PHONEBOOK", TAG + "hashCode");

    int hashcode = -1;
    if(mListIAdditionalPIM != null && mListIAdditionalPIM.size()>0)
    {
      for(int i=0; i < mListIAdditionalPIM.size(); i++)
      {
        IAdditionalPIM additionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
        hashcode = BUtils.combineHash(hashcode, additionPIMClass.hashCode());
      }
    }
    return hashcode;
  }

}
