package com.bravelin.client.beans;

import com.bravelin.client.g.u_2;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Node;

/**
 * One activity entry read from an XML node: id, title, picture path and link.
 */
public class ActivityMsg {
    
    private String activityid ;
    
    private String title ;
    
    private String picpath ;
    
    private String activityurl ;
    
    /**
     * Returns null for a null node; each field holds whatever u_2.a yields for its
     * child element.
     */
    public static ActivityMsg parseXmlToEntity( Node elementNode ){
        if(elementNode == null){
            return null ;
        }
        ActivityMsg msg = new ActivityMsg();
        msg.setActivityid(u_2.a(elementNode, "activityid")) ;
        msg.setTitle(u_2.a(elementNode, "title")) ;
        msg.setPicpath(u_2.a(elementNode, "picpath")) ;
        msg.setActivityurl(u_2.a(elementNode, "activityurl")) ;
        return msg ;
    }
    
    /**
     * Never returns null: a null list gives an empty list. A null entry in the list adds a null
     * element rather than being skipped.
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
