/*
 * Turns tracking events into hit URLs for the Xiti service, queues them in the inherited event
 * buffer and sends them later. setParam must succeed first: it stores the site id, subdomain,
 * optional buffer settings and the sub-site id list. event builds a URL through buildUrl, which
 * caches its leading and trailing parts and the device details from XitiPhoneInformation, and
 * handleUrl queues it with addEventWrapper. dispatch drains the queue on a new thread with
 * getOldest, puts failed URLs back and may call save. Page views send nothing.
 */
package com.dalvato.service.tracker.xiti;

import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.tracker.SerializableTrackerAdapter;
import com.dalvato.utils.BHttpUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;

/**
 * Xiti tracker class. Send request to Xiti server so we see information in their back
 * office.
 */
public class XitiTracker extends SerializableTrackerAdapter
{
    private static final String LOG_TAG="PHONEBOOK";

    private static final String TAG="XitiTracker - ";


    private String subdomain;

    private String baseDomain="xiti.com";


    private String siteId;
    
    /**
     * Sub-site ids indexed by the event's value argument; filled by setParam.
     */
    private String[] subSiteIds;

    /**
     * Requires "valuekey" (site id) and "valueDomain" (subdomain); a missing one returns false,
     * though siteId is already stored when only the domain is missing. Other keys are optional and
     * keep the current settings when absent; non-numeric size or serial values throw
     * NumberFormatException.
     */
    public boolean setParam(Map a_ConfigParams) {
        boolean result=true;

        String key="valuekey";
        String id=(String)a_ConfigParams.get(key);
        
        if (id==null) {
            if (AppConfig.DEBUG) {
                Log.w(LOG_TAG, TAG+"key param is missing");
            }
            result=false;
        } else {
            this.siteId=id;
            
            String xKey="valueDomain";
            String domain=(String)a_ConfigParams.get(xKey);
            
            if (domain==null) {
                if (AppConfig.DEBUG) {
                    Log.w(LOG_TAG, TAG+"domain param is missing");
                }
                result=false;
            } else {
                subdomain=domain;
                
                xKey="valueBaseDomain";//This is optional
                String base=(String)a_ConfigParams.get(xKey);
                if (base!=null) {
                    baseDomain=base;
                }
                
                xKey="valueTrackBufferMaxSize";//this is optional
                String maxSize=(String)a_ConfigParams.get(xKey);
                if (maxSize!=null) {
                    bufferMaxSize=Integer.parseInt(maxSize);
                }
                
                xKey="valueBufferReplaceOld";//this is optional
                String repOld=(String)a_ConfigParams.get(xKey);
                if (repOld!=null) {
                    replaceOldData=Boolean.parseBoolean(repOld);
                }
                
                xKey="valueTrackBufferSerial";//this is optional
                String serial=(String)a_ConfigParams.get(xKey);
                if (serial!=null) {
                    serialAt=Integer.parseInt(serial);
                }
                
                int i=1;
                List<String> ids=new ArrayList<String>();
                ids.add("-1");// placeholder at index 0, sub-site numbering starts at 1
                String subXKey="valueSS";
                // Reads valueSS1, valueSS2 and so on until the first missing key, so a gap ends
                // the list; with valueSS1="10" and valueSS2="20" the array is ["-1","10","20"].
                do {
                    String sxKey=subXKey+i;
                    String ss=(String)a_ConfigParams.get(sxKey);
                    if (ss==null) {
                        break;
                    }
                    ids.add(ss);
                    i++;
                } while (true);

                subSiteIds=ids.toArray(new String[0]);
                
                result=true;
            }
        }
        
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public void pageView(String pageURL) {
        /* Ignored here */
        return;
    }

    /**
     * {@inheritDoc}
     */
    public void event(String category, String action, String label, int value) {
        StringBuilder sb=new StringBuilder();
        if (category!=null) {
            sb.append(category)
            .append("::");
        }
        // A null label is appended as the text "null"; category "home" and label "menu" give
        // "home::menu".
        sb.append(label);

        // value must lie between 0 and the number of sub-sites read by setParam, or this throws
        // ArrayIndexOutOfBoundsException; value 2 in the example above selects "20".
        String subSiteId=subSiteIds[value];
        String url=buildUrl(subSiteId, sb.toString(), getActionString(action));
        // Nothing is sent here; the URL waits in the buffer until dispatch.
        handleUrl(url);
    }

    /**
     * {@inheritDoc}
     */
    public boolean dispatch() {
        if (AppConfig.DEBUG) {
            Log.d(LOG_TAG, TAG+"dispatch()");
        }

        // Send stored data in another thread as this method may block if there is
        // a network error
        Thread t=new Thread()
        {
            @Override
            public void run() {
                List<EventWrapper> remainders=new ArrayList<SerializableTrackerAdapter.EventWrapper>();
                EventWrapper item;
                while((item=getOldest())!=null) {
                    try {
                        if (AppConfig.DEBUG) {
                            Log.d(LOG_TAG, TAG+"try to reach "+item.label);
                        }
                        // item.label holds the full URL stored by handleUrl.
                        BHttpUtils.get(item.label, null);
                    } catch (ClientProtocolException e) {
                        if (AppConfig.DEBUG) {
                            Log.e(LOG_TAG, TAG, e);
                        }
                        remainders.add(item);
                    } catch (IOException e) {
                        if (AppConfig.DEBUG) {
                            Log.e(LOG_TAG, TAG, e);
                        }
                        remainders.add(item);
                        continue;
                    }
                    continue;
                }
                // Populate event that could not be sent
                for (EventWrapper wrapper : remainders) {
                    addEventWrapper(wrapper);
                }
                
                // Calls save only when serialAt, set from valueTrackBufferSerial, is positive.
                if (serialAt > 0) {
                    save();
                }
            }
        };
        t.start();

        // Returns true at once; send failures show only in the log and in the refilled buffer.
        return true;
    }

    private void handleUrl(String url) {
        EventWrapper ew=new EventWrapper();
        ew.pageOnly=true;
        ew.label=url;

        addEventWrapper(ew);
    }

    /**
     * Base url under build.
     */
    private String firstPart;
    
    /**
     * 2nd part.
     */
    private String lastPart;
    
    /**
     * This method build URL to be sent to Xiti.
     *
     * @param what
     * @return the URL to use to send statistics.
     */
    private String buildUrl(String subSiteId, String what, String actionType) {
        // With the example event the page part reads p='home%3A%3Amenu', since URLEncoder turns
        // each colon into %3A.
        StringBuilder urlBuilder=new StringBuilder();
        
        // Built once from the settings at the first call; later setParam changes to site or domain
        // do not reach it.
        if (firstPart==null) {
            firstPart="http://" + subdomain + "." + baseDomain +"/hit.xiti?s=" + siteId;
        }
        
        // The page name is URL-encoded and inserted between the quotes.
        urlBuilder.append(firstPart)
        .append("&s2=")
        .append(subSiteId)
        .append("&p='")
        .append(URLEncoder.encode(what))
        .append("'");

        // A null action adds no clic parameter.
        if(actionType != null) {
            urlBuilder.append("&clic='").append(actionType).append("'");
        }

        // Device details are encoded once and reused for every later hit; keys whose value is null
        // are left out.
        if (lastPart==null) {
            StringBuilder sblp=new StringBuilder();
            String[] key={"mdl","idclient","cn","apvr","lng","os"};
            for (String k : key) {
                if (getPhoneInfo().get(k)!=null) {
                    sblp.append("&")
                    .append(k)
                    .append("=")
                    .append(URLEncoder.encode(phoneInfo.get(k)));
                }
            }
            lastPart=sblp.toString();
        }
        
        urlBuilder.append(lastPart);
        
        // The current time in milliseconds makes each hit URL differ even for repeated events.
        urlBuilder.append("&na=").append(System.currentTimeMillis());

        return urlBuilder.toString();
    }

    /**
     * Mobile device information.
     *
     */
    private XitiPhoneInformation phoneInfo;
    
    /**
     * @return device information.
     */
    private XitiPhoneInformation getPhoneInfo() {
        // Created on first use from the inherited mContext, which must be set before the first
        // event.
        if(phoneInfo == null) {
            phoneInfo = new XitiPhoneInformation(mContext);
        }
        return phoneInfo;
    }
    
    /**
     * @param action the generic action string
     * @return the Xiti action code
     */
    private static String getActionString(String action) {
        // Maps ActionTypeAction to A, ActionTypeExit to S, ActionTypeDownload to T, any other text
        // to N, and null to null.
        String result = null;
        if(action==null) {
            ;
        } else if("ActionTypeAction".equals(action)){ 
            result="A";
        } else if("ActionTypeExit".equals(action)){ 
            result="S";
        } else if("ActionTypeDownload".equals(action)){ 
            result="T";
        } else { 
            result="N";
        }
        
        return result;
    }
}
