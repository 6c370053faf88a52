/*
 * Converts lists of Audio objects to and from XML. getAudioList walks pull-parser events: it
 * creates an Audio at each item start tag, fills fields from the known child elements, and adds
 * the Audio to the list at the item end tag. The two serializers write the same item layout under
 * different root elements, and only the download version adds webURL. getAudioList ignores the
 * root name, so it can read the output of either serializer back.
 */
package com.qualaza.dongwu.utils;

import android.util.Xml;

import com.qualaza.dongwu.object.Audio;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class XMLHandler {
    /** 根据给定的XML文件流获取audio的列表 */
    public List<Audio> getAudioList(InputStream inputStream, String inputEncoding)
            throws Exception {
        // The list is created on the START_DOCUMENT event, which the parser reports first. An
        // input with no items therefore yields an empty list.
        List<Audio> audioList = null;
        Audio audio = null;
        // 得到pull解析器实例
        XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
        XmlPullParser pullParser = pullParserFactory.newPullParser();
        pullParser.setInput(inputStream, inputEncoding);
        // 获取第一个产生的事件
        int eventType = pullParser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            // getName returns null for text and document events. The string comparisons below then
            // simply do not match.
            String nodeName = pullParser.getName();
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    audioList = new ArrayList<Audio>();
                    break;
                case XmlPullParser.START_TAG:
                    if ("item".equals(nodeName)) {
                        // Each recognised field element must sit inside an item, because audio is
                        // null outside one.
                        audio = new Audio();
                    }
                    else if ("audioID".equals(nodeName)) {
                        // parseInt throws NumberFormatException for empty or padded text, such as
                        // " 12". The exception leaves the method through its throws clause.
                        audio.setAudioId(Integer.parseInt(pullParser.nextText()));
                    }
                    else if ("catID".equals(nodeName)) {
                        audio.setCatId(Integer.parseInt(pullParser.nextText()));
                    }
                    else if ("title".equals(nodeName)) {
                        // nextText consumes the element's text and stops on its end tag, so the
                        // following next() moves past it. Unknown tags, including the root
                        // element, are skipped.
                        audio.setTitle(pullParser.nextText());
                    }
                    else if ("description".equals(nodeName)) {
                        audio.setDescription(pullParser.nextText());
                    }
                    else if ("audioURL".equals(nodeName)) {
                        audio.setAudioURL(pullParser.nextText());
                    }
                    else if ("photo".equals(nodeName)) {
                        audio.setPhoto(pullParser.nextText());
                    }
                    else if ("pubDate".equals(nodeName)) {
                        // The pubDate element maps to the pubTime field.
                        audio.setPubTime(pullParser.nextText());
                    }
                    else if ("webURL".equals(nodeName)) {
                        audio.setWebURL(pullParser.nextText());
                    }
                    else if ("catName".equals(nodeName)) {
                        audio.setCatName(pullParser.nextText());
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("item".equals(nodeName)) {
                        audioList.add(audio);
                        // Reset after each item, so a field tag that appears after the item cannot
                        // overwrite the Audio already added.
                        audio = null;
                    }
                    break;
            }
            eventType = pullParser.next();
        }

        // Items appear in document order.
        return audioList;
    }

    /** 根据给定的XML文件路径获取audio的列表 */
    public List<Audio> getAudioList(String file, String inputEncoding)
            throws Exception {
        // The argument is a file system path; the stream overload parses it.
        InputStream inputStream = new FileInputStream(file);
        try {
            // The finally block closes the stream whether parsing returns or throws. The path is
            // opened directly rather than through app-private storage.
            return getAudioList(inputStream, inputEncoding);
        }
        finally {
            inputStream.close();
        }
    }

    /**
     * 由给定的音频列表得到用于保存的XML内容，其中节点中不包含webURL的内容
     */
    public String getMyAudioListXMLStr(List<Audio> audioList) {
        String returnXMLStr = null;
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            // Passing true writes standalone="yes" in the XML declaration.
            serializer.startDocument("UTF-8", true);
            // 节点
            serializer.startTag(null, "myAudioList");
            // audioList must be non-null. An empty list produces only the empty root element.
            int size = audioList.size();
            for (int i = 0; i < size; i++) {
                Audio audio = audioList.get(i);
                serializer.startTag(null, "item");
                // 节点中含有子节点
                serializer.startTag(null, "audioID");
                // Integers are written as decimal text, for example 42 becomes "42", which
                // parseInt reads back.
                serializer.text(audio.getAudioId() + "");
                serializer.endTag(null, "audioID");
                serializer.startTag(null, "catID");
                serializer.text(audio.getCatId() + "");
                serializer.endTag(null, "catID");
                serializer.startTag(null, "catName");
                serializer.text(audio.getCatName());
                serializer.endTag(null, "catName");
                serializer.startTag(null, "title");
                serializer.text(audio.getTitle());
                serializer.endTag(null, "title");
                serializer.startTag(null, "description");
                serializer.text(audio.getDescription());
                serializer.endTag(null, "description");
                serializer.startTag(null, "audioURL");
                serializer.text(audio.getAudioURL());
                serializer.endTag(null, "audioURL");
                serializer.startTag(null, "photo");
                serializer.text(audio.getPhoto());
                serializer.endTag(null, "photo");
                serializer.startTag(null, "pubDate");
                serializer.text(audio.getPubTime());
                serializer.endTag(null, "pubDate");
                serializer.endTag(null, "item");
            }
            serializer.endTag(null, "myAudioList");
            serializer.endDocument();
            // Set only after the whole document is written. After any caught exception, the method
            // returns null instead.
            returnXMLStr = writer.toString();
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        catch (IllegalStateException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return returnXMLStr;
    }

    /**
     * 由给定的音频列表得到用于保存的XML内容，其中节点中包含webURL的内容
     */
    public String getDownloadAudioListXMLStr(List<Audio> audioList) {
        String returnXMLStr = null;
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            // 节点
            serializer.startTag(null, "downloadAudioList");
            int size = audioList.size();
            for (int i = 0; i < size; i++) {
                Audio audio = audioList.get(i);
                serializer.startTag(null, "item");
                // 节点中含有子节点
                serializer.startTag(null, "audioID");
                serializer.text(audio.getAudioId() + "");
                serializer.endTag(null, "audioID");
                serializer.startTag(null, "catID");
                serializer.text(audio.getCatId() + "");
                serializer.endTag(null, "catID");
                serializer.startTag(null, "catName");
                serializer.text(audio.getCatName());
                serializer.endTag(null, "catName");
                serializer.startTag(null, "title");
                serializer.text(audio.getTitle());
                serializer.endTag(null, "title");
                serializer.startTag(null, "description");
                serializer.text(audio.getDescription());
                serializer.endTag(null, "description");
                serializer.startTag(null, "audioURL");
                serializer.text(audio.getAudioURL());
                serializer.endTag(null, "audioURL");
                serializer.startTag(null, "photo");
                serializer.text(audio.getPhoto());
                serializer.endTag(null, "photo");
                serializer.startTag(null, "pubDate");
                serializer.text(audio.getPubTime());
                serializer.endTag(null, "pubDate");
                // webURL is the one child element this method writes that getMyAudioListXMLStr
                // omits.
                serializer.startTag(null, "webURL");
                serializer.text(audio.getWebURL());
                serializer.endTag(null, "webURL");
                serializer.endTag(null, "item");
            }
            serializer.endTag(null, "downloadAudioList");
            serializer.endDocument();
            returnXMLStr = writer.toString();
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        catch (IllegalStateException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        // A null return means serialization failed.
        return returnXMLStr;
    }
}
