/*
 * Builds ActivityMsg beans from dom4j XML nodes: parseXmlToList walks a node list and hands each
 * node to parseXmlToEntity, which copies the text of four child elements (activityid, title,
 * picpath, activityurl) into a new instance through its setters. The getters and setters
 * themselves hold no rules.
 */
package com.bravelin.client.beans;

import com.bravelin.client.util2.XmlNodeUtils;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Node;

public class ActivityMsg {
    
    private String activityid ;
    
    private String title ;
    
    private String picpath ;
    
    private String activityurl ;
    
    /**
     * Returns null for a null node; each field holds whatever XmlNodeUtils.childText yields for its
     * child element.
     */
    public static ActivityMsg parseXmlToEntity( Node elementNode ){
        if(elementNode == null){
            return null ;
        }
        ActivityMsg msg = new ActivityMsg();
        msg.setActivityid(XmlNodeUtils.childText(elementNode, "activityid")) ;
        msg.setTitle(XmlNodeUtils.childText(elementNode, "title")) ;
        msg.setPicpath(XmlNodeUtils.childText(elementNode, "picpath")) ;
        msg.setActivityurl(XmlNodeUtils.childText(elementNode, "activityurl")) ;
        return msg ;
    }
    
    /**
     * A null input gives an empty list. A null entry inside the list becomes a null element in the
     * result, because parseXmlToEntity returns null for it, so the result keeps the input's size
     * and order.
     */
    public static List<ActivityMsg> parseXmlToList( List<Node> elementNodes){
        List<ActivityMsg> msgList = new ArrayList<ActivityMsg>() ;
        if(elementNodes != null){
            for(Node elementNode : elementNodes ){
                msgList.add(parseXmlToEntity(elementNode)) ;
            }
        }
        return msgList ;
        
    }

    public String getActivityid() {
        return activityid;
    }

    public String getActivityurl() {
        return activityurl;
    }

    public String getPicpath() {
        return picpath;
    }

    public String getTitle() {
        return title;
    }

    public void setActivityid( String activityid ) {
        this.activityid = activityid;
    }

    public void setActivityurl( String activityurl ) {
        this.activityurl = activityurl;
    }

    public void setPicpath( String picpath ) {
        this.picpath = picpath;
    }

    public void setTitle( String title ) {
        this.title = title;
    }
    
}
