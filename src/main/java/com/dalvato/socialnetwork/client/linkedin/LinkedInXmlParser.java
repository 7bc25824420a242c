/*
 * Turns XML response strings from the LinkedIn API into DOM documents and app objects: single tag
 * values, connection records, comments, status lists and attribute values. Every reading method
 * first passes its string through parseInput, which builds a new DocumentBuilder on each call and
 * wraps any configuration, syntax or reading failure in XmlParserException. Element text is read
 * through getCharacterDataFromElement, so only an element's first child counts as its text. For
 * network updates of type PROF, getLatestStatuses asks getJobInfo which profile fields changed,
 * and getJobInfo then calls getPosition or getHeadline to build the job part of a generated
 * sentence. The class keeps no state between calls apart from its log tag.
 */
package com.dalvato.socialnetwork.client.linkedin;

import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.socialnetwork.IdAndDate;
import com.dalvato.socialnetwork.client.Comment;
import com.dalvato.socialnetwork.client.SocialNetworkFriend;
import com.dalvato.socialnetwork.client.Status;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Has no fields beyond the log tag, so one instance can serve any number of parse calls in turn.
 */
public class LinkedInXmlParser {
    private static final String TAG = LinkedInUtils.class.getSimpleName() + " - "; //$NON-NLS-1$

    public LinkedInXmlParser() {
    }

    /**
     * Creates a new factory and builder on each call, so each returned Document is independent and
     * nothing from an earlier parse is reused.
     */
    public Document parseInput(String result) throws XmlParserException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Refuse document type declarations where the parser supports it
        try {
            // The feature is set before the builder is created, because settings on the factory
            // only reach builders made after them; a parser that does not know the feature throws
            // ParserConfigurationException, which is swallowed so that parsing still goes ahead
            // with that parser's default handling of DOCTYPE.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
        } catch (ParserConfigurationException ignored) {
            // feature not supported by this parser
        }
        DocumentBuilder db;
        try {
            db = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException pce) {
            throw new XmlParserException(pce);
        }

        InputSource mInputSource = new InputSource();
        // The XML arrives as an already decoded Java string and is read as characters, so an
        // encoding named in its XML declaration does not change how the text is read.
        mInputSource.setCharacterStream(new StringReader(result));

        try {
            // Malformed XML raises SAXException and reader failures raise IOException; both are
            // wrapped so callers have to handle only XmlParserException.
            return db.parse(mInputSource);
        } catch (SAXException saxe) {
            throw new XmlParserException(saxe);
        } catch (IOException ioe) {
            throw new XmlParserException(ioe);
        }
    }
    
    /**
     * Returns the data of the first child only when that child is character data (text, CDATA or a
     * comment); an empty element, or one whose first child is another element, gives an empty
     * string. For example, a element holding x, then a b element, then y gives just x.
     */
    private String getCharacterDataFromElement(Element e) {
        Node child = e.getFirstChild(); 
        if (child instanceof CharacterData) { 
           CharacterData cd = (CharacterData) child; 
           return cd.getData(); 
        } 
        return ""; //$NON-NLS-1$
     }
    

    /**
     * Parse the XML returned by LinkedIn and return the text of the first
     * element with the given tag name, or null if there is none
     * 
     * @param result xml as returned by LinkedIn API
     * @throws XmlParserException 
     */
    String getElementByTagName(String result, String token) throws XmlParserException {
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "getElementByTagName");  //$NON-NLS-1$
        
        // getElementsByTagName searches the whole document at any depth in document order, so the
        // first match may be nested inside some other element rather than at the top.
        Document document = parseInput(result);
        NodeList nodeList = document.getElementsByTagName(token);
        String personId = null;
        Element mElement;
        // Null means no element has the tag at all; an element that is present but empty gives an
        // empty string instead.
        if (nodeList.getLength() == 0) {
            return null;
        } 
        
        mElement = (Element) nodeList.item(0);
        personId = getCharacterDataFromElement(mElement);
        return personId;
    }
    
    SocialNetworkFriend getFriends(String result, int childNum) throws XmlParserException {
        // Reparses the string on each call, so a caller walking many indices over the same
        // response can parse once and use the Document overload instead.
        return getFriends(parseInput(result), childNum);
    }

    /*
     * Parse the XML returned by LinkedIn to get the info of the connection
     * at position childNum, or null if there is none
     */
    SocialNetworkFriend getFriends(Document document, int childNum) throws XmlParserException {
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "getFriends");  //$NON-NLS-1$
        
        // Collects every person element at any depth in document order; childNum indexes that
        // list, and item gives null for any index outside 0 to length minus one, which yields null
        // here.
        NodeList nodeList = document.getElementsByTagName("person");
        Element mElement = (Element) nodeList.item(childNum);
        if (mElement == null) {
            return null;
        }
        // Each field is looked up inside this person's subtree and the first match in document
        // order is taken; a missing id, first name or last name keeps the text unknown.
        NodeList personIdList = mElement.getElementsByTagName("id");
        Element personIdElement = (Element) personIdList.item(0);
        String id = "unknown";//$NON-NLS-1
        if (personIdElement != null) {
            id = getCharacterDataFromElement(personIdElement);
        }
        
        NodeList firstNameList = mElement.getElementsByTagName("first-name");
        Element firstNameElement = (Element) firstNameList.item(0);
        String firstName = "unknown";//$NON-NLS-1$
        if (firstNameElement != null) {
            firstName = getCharacterDataFromElement(firstNameElement);
        }
        NodeList lastNameList = mElement.getElementsByTagName("last-name");
        Element lastNameElement = (Element) lastNameList.item(0);
        String lastName = "unknown";//$NON-NLS-1$
        if (lastNameElement != null) {
            lastName = getCharacterDataFromElement(lastNameElement);
        }

        // For example, first name Ann and last name Lee give Ann Lee, while a person with no
        // last-name element gives Ann unknown.
        String name = firstName + " " + lastName;
        
        NodeList urlList = mElement.getElementsByTagName("picture-url");//$NON-NLS-1$
        Element urlElement = (Element) urlList.item(0);
        // Stays null when there is no picture-url element, but becomes an empty string when the
        // element is present and empty.
        String imageUrl = null;
        if (urlElement != null) {
            imageUrl = getCharacterDataFromElement(urlElement);
        }

        // date of birth
        NodeList dateOfBirthList = mElement.getElementsByTagName("date-of-birth");//$NON-NLS-1$
        Element dateOfBirthElement = (Element) dateOfBirthList.item(0);
        Integer year = null;
        Integer month = null;
        Integer day = null;
        SocialNetworkFriend socialNetworkFriend = null;
        // Each date part is read on its own, so a date-of-birth holding only month 4 and day 9
        // gives year null, month 4, day 9. A part that is present but empty or not numeric makes
        // Integer.parseInt throw NumberFormatException, which reaches the caller unchecked.
        if (dateOfBirthElement != null) {
            NodeList yearList = dateOfBirthElement.getElementsByTagName("year");//$NON-NLS-1$
            Element yearElement = (Element) yearList.item(0);
            if (yearElement != null && getCharacterDataFromElement(yearElement) != null) {
              year = Integer.parseInt(getCharacterDataFromElement(yearElement));
            }
            
            NodeList monthList = dateOfBirthElement.getElementsByTagName("month");//$NON-NLS-1$
            Element monthElement = (Element) monthList.item(0);
            if (monthElement != null && getCharacterDataFromElement(monthElement) != null) {
                month = Integer.parseInt(getCharacterDataFromElement(monthElement));
            }
            
            NodeList dayList = dateOfBirthElement.getElementsByTagName("day");//$NON-NLS-1$
            Element dayElement = (Element) dayList.item(0);
            if (dayElement != null && getCharacterDataFromElement(dayElement) != null) {
                day = Integer.parseInt(getCharacterDataFromElement(dayElement));
            }
        }
        // Only id, names, picture URL and the three date parts come from the XML; every other
        // constructor argument is passed as null.
        socialNetworkFriend = new SocialNetworkFriend(id, name, firstName, lastName, imageUrl,null, year, month, 
                day, null, null, null, null, null);
        return socialNetworkFriend;
    }
    
    /**
     * Parse XML returned by LinkedIn to acquire comments
     * 
     * @param result
     * @return
     * @throws XmlParserException 
     */
    public ArrayList<Comment> getComments(String result) throws XmlParserException {
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "getComments");  //$NON-NLS-1$
        String id = null;
        Long timestamp = null;
        String comment = null;
        String user = null;
        String userId = null;
        String userUrl = null;
        Document document = parseInput(result);
        // Only the first update-comments element in the document is used; its update-comment
        // descendants at any depth are the comments read.
        Element mElement_update_comments = (Element) document.getElementsByTagName("update-comments").item(0);
        NodeList updateCommentList = mElement_update_comments.getElementsByTagName("update-comment");
        int totalComments = updateCommentList.getLength();
        // Sized to the comment count, and the comments are added in document order.
        ArrayList<Comment> arrayListComments = new ArrayList<Comment>(totalComments);
        if (totalComments > 0 ) {
            for (int i = 0; i < totalComments; i++) {
                Element mElement_update_comment = (Element) updateCommentList.item(i);
                NodeList commentTextList = mElement_update_comment.getElementsByTagName("comment");
                Element commentText = (Element) commentTextList.item(0);
                // Text, id and timestamp are each the first matching descendant of this
                // update-comment in document order, so an id inside the nested person could be
                // picked if it came before the comment's own id.
                comment = getCharacterDataFromElement(commentText);

                NodeList commentIdList = mElement_update_comment.getElementsByTagName("id");
                Element commentId = (Element) commentIdList.item(0);
                id = getCharacterDataFromElement(commentId);

                NodeList commentTimestampList = mElement_update_comment.getElementsByTagName("timestamp");
                Element commentTimestamp = (Element) commentTimestampList.item(0);
                // Reset on every pass so that a value from the previous comment is not carried
                // over; an empty timestamp makes Long.parseLong throw NumberFormatException.
                timestamp = null;
                if (getCharacterDataFromElement(commentTimestamp) != null) {
                  timestamp = Long.parseLong(getCharacterDataFromElement(commentTimestamp));
                }

                NodeList personDetailsList = mElement_update_comment.getElementsByTagName("person");
                // The author is the first person element inside the comment, and the author's id
                // and names are read from that subtree only.
                Element personDetails = (Element) personDetailsList.item(0);
                NodeList personIdList = personDetails.getElementsByTagName("id");
                Element personId = (Element) personIdList.item(0);
                userId = getCharacterDataFromElement(personId);

                NodeList tempNameList = personDetails.getElementsByTagName("first-name");
                Element tempName = (Element) tempNameList.item(0);
                String userName = getCharacterDataFromElement(tempName);

                tempNameList = personDetails.getElementsByTagName("last-name");
                tempName = (Element) tempNameList.item(0);
                // Joins first and last name with one space, for example Ann and Lee give Ann Lee.
                user = userName +" "+ getCharacterDataFromElement(tempName);
                // Reset on every pass, so a comment without picture-url gets null instead of the
                // previous author's URL.
                userUrl = null;
                NodeList tempUrlList = personDetails.getElementsByTagName("picture-url");
                Element tempUrl = (Element) tempUrlList.item(0);
                if (tempUrl != null) {
                    userUrl = getCharacterDataFromElement(tempUrl);
                }
                
                Comment mStatMess = new Comment(id, userId, user, userUrl, comment, timestamp);
                arrayListComments.add(mStatMess);
            }
        }
        return arrayListComments;
    }
    
    /**
     * Returns null when the update has no updated-fields element or names neither of the two
     * fields checked. Otherwise a changed person/positions field wins, whether or not the headline
     * also changed, and only a headline change on its own gives the headline text.
     */
    private String getJobInfo(Element mElementUpdate) {
        String job = null;
        Element mElementUpdated = (Element) mElementUpdate.getElementsByTagName("updated-fields").item(0);
        if (mElementUpdated != null) {
            NodeList updateFieldList = mElementUpdated.getElementsByTagName("update-field");
            int totalUpdateFields = updateFieldList.getLength();
            Boolean updatedPos = false;
            Boolean updatedHeadline = false;
             for (int j = 0; j < totalUpdateFields; j++) {
                 Element updateField = (Element) updateFieldList.item(j);
                 Element updateName = (Element) updateField.getElementsByTagName("name").item(0);
                 String updateNameValue = getCharacterDataFromElement(updateName);
                 // Exact, case-sensitive comparison; any other field name is ignored, and a later
                 // field cannot clear a flag already set.
                 if (updateNameValue.equals("person/headline")) {
                     updatedHeadline = true;
                 } else if (updateNameValue.equals("person/positions")) {
                     updatedPos = true;
                 }
             }
             if (updatedHeadline && updatedPos) {
                 job = getPosition(mElementUpdate);
             } else if (!updatedHeadline && updatedPos) {
                 job = getPosition(mElementUpdate); 
             } else if (updatedHeadline && !updatedPos) {
                 job = getHeadline(mElementUpdate);
             }
        }
        return job;
    }
    
    private String getHeadline(Element mElementUpdate) {
        Element mElementHeadline = (Element) mElementUpdate.getElementsByTagName("headline").item(0);
        return getCharacterDataFromElement(mElementHeadline);
    }
    
    /**
     * Takes the title and company name of the first position inside the first positions element.
     * For example, title Engineer, company Foo and three position elements give Engineer at Foo
     * (and 2 other positions).
     */
    private String getPosition(Element mElementUpdate) {
        String position = ""; //$NON-NLS-1$
        NodeList positionsList = mElementUpdate.getElementsByTagName("positions"); //$NON-NLS-1$
        Element mElementPosition = (Element) positionsList.item(0);
        // A fixed phrase stands in for the job when there is no positions element, so the PROF
        // sentence is still built instead of being dropped.
        if (mElementPosition == null) {
            position = "unemployed or has no position";
            return position;
        }
        NodeList positionList = mElementPosition.getElementsByTagName("position");
        Element mElementPos = (Element) positionList.item(0);
        NodeList tempList = mElementPos.getElementsByTagName("title");
        Element tempElement = (Element) tempList.item(0);
        position = getCharacterDataFromElement(tempElement);
        tempList = mElementPos.getElementsByTagName("company");
        tempElement = (Element) tempList.item(0);
        tempList = tempElement.getElementsByTagName("name");
        tempElement = (Element) tempList.item(0);
        position = position + " at " + getCharacterDataFromElement(tempElement);
        // Counts position elements at any depth under the first positions element; a single
        // position adds no suffix, and two use the singular wording.
        int totalPos = positionList.getLength();
        // the first position is already named, count only the others
        if (totalPos == 2) {
           position = position + " (and " + (totalPos - 1) +" other position)";
        } else if (totalPos > 2) {
           position = position + " (and " + (totalPos - 1) +" other positions)";
        }
        return position;
    }
    
    /*Parse the XML returned by LinkedIn network updates to get the latest
     * statuses of the given friends, newer than their known date
     *
     * @param result
     * @param friendId
     * @return statuses by person id
     * @throws XmlParserException
     */
    Map<String, List<Status>> getLatestStatuses(String result, Map<String, IdAndDate> friendId) throws XmlParserException {
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "getLatestStatuses");  //$NON-NLS-1$
        // Keyed by person id; only ids that are keys of friendId can appear, and a friend with no
        // qualifying update gets no entry at all.
        Map<String, List<Status>> latestStatuses = new HashMap<String, List<Status>>();
        Element mElementUpdate = null;
        Document document = parseInput(result);
        NodeList nodeList = document.getElementsByTagName("update");
        Integer totalUpdates = nodeList.getLength();
        int updateIndex;
        // Walks updates from last to first, so each person's list holds statuses in reverse
        // document order: updates A, B, C by one friend give the list C, B, A.
        for (int i = (totalUpdates - 1); i >= 0; i--) { 
            updateIndex = i;
            mElementUpdate = (Element) nodeList.item(updateIndex);
            NodeList timestampList = mElementUpdate.getElementsByTagName("timestamp");
            Element timestampElement = (Element) timestampList.item(0);
            String timestampString = getCharacterDataFromElement(timestampElement);
            Long timestamp = null;
            if (timestampString != null) {
                // An empty timestamp element makes Long.parseLong throw NumberFormatException,
                // which is not converted to XmlParserException.
                timestamp = Long.parseLong(timestampString);
            }
            
            NodeList updateKeyList = mElementUpdate.getElementsByTagName("update-key");
            Element updateKeyElement = (Element) updateKeyList.item(0);
            String updateKeyValue = getCharacterDataFromElement(updateKeyElement);
            
            NodeList updateTypeList = mElementUpdate.getElementsByTagName("update-type");
            Element updateTypeElement = (Element) updateTypeList.item(0);
            String updateTypeValue = getCharacterDataFromElement(updateTypeElement);
            
            NodeList updateContentList = mElementUpdate.getElementsByTagName("update-content");
            Element updateContentElement = (Element) updateContentList.item(0);
            // The person who made the update is the first person element under the first
            // update-content element.
            NodeList updatePersonList = updateContentElement.getElementsByTagName("person");
            Element updatePersonElement = (Element) updatePersonList.item(0);
            NodeList updatePersonIdList = updatePersonElement.getElementsByTagName("id");
            Element updatePersonIdElement = (Element) updatePersonIdList.item(0);
            String updatePersonIdValue = getCharacterDataFromElement(updatePersonIdElement);
            
            String statusText = null;
            // PROF updates get a generated sentence, and stay without text when getJobInfo returns
            // null; every other update type takes the person's current-status text.
            if (updateTypeValue.equals("PROF")) {
                String prof = getJobInfo(mElementUpdate);
                if (prof != null) {
                   NodeList updatePersonFirstNameList = updatePersonElement.getElementsByTagName("first-name");
                   Element updatePersonFirstNameElement = (Element) updatePersonFirstNameList.item(0);
                   String updatePersonFirstNameValue = getCharacterDataFromElement(updatePersonFirstNameElement);
                   
                   NodeList updatePersonLastNameList = updatePersonElement.getElementsByTagName("last-name");
                   Element updatePersonLastNameElement = (Element) updatePersonLastNameList.item(0);
                   String updatePersonLastNameValue = getCharacterDataFromElement(updatePersonLastNameElement);
                      
                   // For example, Ann Lee with a new position gives Ann Lee has updated profile
                   // information and is now Engineer at Foo.
                   statusText = updatePersonFirstNameValue+" "+updatePersonLastNameValue+" has updated profile information and is now " + prof + ".";
                }
            } else {
                NodeList updatePersonCurrentStatusList = updatePersonElement.getElementsByTagName("current-status");
                Element updatePersonCurrentStatusElement = (Element) updatePersonCurrentStatusList.item(0);
                statusText = getCharacterDataFromElement(updatePersonCurrentStatusElement);
            }
           
            // Map keys are unique, so at most one entry matches and each qualifying update is
            // added once. An update is kept only when it has text and its timestamp is null or
            // strictly later than the stored date: with a stored date of 1000, timestamp 1000 is
            // skipped and 1001 is kept.
            for (Map.Entry<String, IdAndDate> entry : friendId.entrySet()) {
                if (statusText != null) {
                    if (updatePersonIdValue.equals(entry.getKey())) {
                        if (timestamp == null || timestamp > entry.getValue().date) {
                            // The update-key becomes the status id, so the same update parsed
                            // twice gets the same id.
                            Status mStatus = new Status(updateKeyValue, updatePersonIdValue, statusText, null, 
                                    timestamp, 0, null); 
                            // The list is created when a friend's first status is kept; later
                            // statuses append to it.
                            if (latestStatuses.get(updatePersonIdValue) == null) {
                                ArrayList<Status> mStatusList = new ArrayList<Status>();
                                mStatusList.add(mStatus);
                                latestStatuses.put(updatePersonIdValue, mStatusList);
                            } else {
                                latestStatuses.get(updatePersonIdValue).add(mStatus);
                            }
                        }
                    }
                }
            }
        }
        return latestStatuses;
    }
    
    /**
     * get user's current status
     * 
     * @param result
     * @param timestampMillis
     * @return
     * @throws XmlParserException
     */
    ArrayList<Status> getUsersCurrentStatus(String result, long timestampMillis) throws XmlParserException {
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "getUsersCurrentStatus");  //$NON-NLS-1$
        Document document = parseInput(result);
        // The first person element in the document is taken as the user whose status is read.
        NodeList nodeList = document.getElementsByTagName("person");
        Element mElementUpdateComments = (Element) nodeList.item(0);
        NodeList idList = mElementUpdateComments.getElementsByTagName("id");
        Element idElement = (Element) idList.item(0);
        String userId = getCharacterDataFromElement(idElement);
        
        String statusText = null;
        // Stays 0 when there is no current-status, and statusText then stays null, so the result
        // is empty.
        long timestamp = 0;
        Element mElement = (Element) mElementUpdateComments.getElementsByTagName("current-status").item(0);
        Element mElementTime = (Element) mElementUpdateComments.getElementsByTagName("current-status-timestamp").item(0);
        if (mElement != null) {
            statusText = getCharacterDataFromElement(mElement);
            if (getCharacterDataFromElement(mElementTime) != null) {
                timestamp = Long.parseLong(getCharacterDataFromElement(mElementTime));
            }
        }
        
        ArrayList<Status> latestStatuses = new ArrayList<Status>();
        // Returns at most one status, and only when it is strictly newer than timestampMillis:
        // with timestampMillis 5000, a status at 6000 is returned, while one at 5000 gives an
        // empty list.
        if (statusText != null && timestampMillis < timestamp) {
            // The id comes from the current clock rather than the XML, so the same status fetched
            // twice gets two different ids.
            String statusUpdateId = Long.toString(System.currentTimeMillis());
            Status mStatusMessage = new Status(statusUpdateId, userId, statusText, null, timestamp, 0, null);
            latestStatuses.add(mStatusMessage);
        }
        return latestStatuses;
    }
    
    /**
     * get the string of an attribute of a tag by name
     * 
     * @param result
     * @param tagName
     * @param attributeName
     * @return valueOfTag
     * @throws XmlParserException
     */
    String getValueOfAttributeByTagName(String result, String tagName, String attributeName) throws XmlParserException {
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "getValueOfAttributeByTagName");  //$NON-NLS-1$
        Document document = parseInput(result);
        Element mElement = (Element) document.getElementsByTagName(tagName).item(0);
        // Reads the attribute on the first element with the tag in document order; by the DOM
        // rules getAttribute gives an empty string when that attribute is absent.
        return mElement.getAttribute(attributeName);
    }
    
    @SuppressWarnings("serial")
    static class XmlParserException extends Exception {
        public XmlParserException(Throwable throwable) {
            super(throwable);
        }
    }

    
}
