/*
 * Parses an XML response into a ResponseBc holding a result entity, a list of QueryBcline items,
 * start and arrival FilterStation lists, and a total string. parseXmlToEntity finds the body
 * element under response and passes it to readBody, which reads result and dadalinebc.
 * readDadalinebc then sends linebcs, total, startlist and arrivelist to helpers, and each helper
 * builds a list and stores it on the same shared instance. Every reader follows the same
 * pull-parser steps: require the opening tag, loop until the matching end tag, and skip any
 * unknown child with XmlParserUtils.skipElement.
 */
package com.bravelin.client.entity;

import com.bravelin.client.beans.FilterStation;
import com.bravelin.client.beans.QueryBcline;
import com.bravelin.client.util2.XmlParserUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ResponseBc implements Serializable {
	/**
	 * 发车实体类
	 */
	private static final long serialVersionUID = 1L;
	private ResultEntity result;
	private List<QueryBcline> lineBcs;
	/**
	 * These two fields are package-private, unlike the others, so classes in this package can
	 * reach them directly as well as through the accessors.
	 */
	List<FilterStation> startStationList;
	List<FilterStation> arriveStationList;
	/**
	 * Holds the raw text of the total element; it is never parsed as a number here.
	 */
	private String total;
	
	 //解析数据
    public static ResponseBc parseXmlToEntity(XmlPullParser parser) throws IOException, IllegalAccessException, InstantiationException, XmlPullParserException {
        // Stays null when the response has no body element, so callers must null-check the value
        // returned.
        ResponseBc bc = null;
        // Moves to the first start tag, passing over whitespace before it; require then throws
        // XmlPullParserException unless that tag is response.
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "response");
        // At this level next() meets END_TAG only at the closing response tag, because readBody or
        // skipElement consumes each child fully; text events are passed over by the continue.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("body")) {
            	bc=readBody(parser);
                // Stops after the first body, so anything after it, including the closing response
                // tag, is left unread.
                break;
            } else {
            	XmlParserUtils.skipElement(parser);
            }
        }
        return bc;
    }

    /**
     * Reads the children of body in document order; result and dadalinebc may come in either order
     * because they write different fields of one instance.
     */
    private static ResponseBc readBody(XmlPullParser parser) throws IOException, IllegalAccessException, InstantiationException,
            XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, null, "body");
        ResponseBc bc = new ResponseBc();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("result")) {
                	bc.setResult(ResultEntity.readResult(parser));
                } else if (name.equals("dadalinebc")) {
                	// readDadalinebc returns the same instance it was given, so reassigning bc
                	// keeps fields that are already set, such as result.
                	bc=readDadalinebc(parser, bc);
                } else {
                	XmlParserUtils.skipElement(parser);
                }
            }
        }
        return bc;
    }

    /**
     * Fills bc from the children of dadalinebc; if a child such as total appears twice, the later
     * one overwrites the earlier value.
     */
    private static ResponseBc readDadalinebc(XmlPullParser parser, ResponseBc bc) throws IOException, IllegalAccessException,
            InstantiationException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "dadalinebc");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("linebcs")) {
            	bc=readBcList(parser,bc);
            } else if (name.equals("total")) {
                // After the text is read, the second require checks that the parser sits on the
                // closing total tag and throws otherwise.
                parser.require(XmlPullParser.START_TAG,null, "total");
                String text = XmlParserUtils.readText(parser);
                bc.setTotal(text);
                parser.require(XmlPullParser.END_TAG, null, "total");
            } else if(name.equals("startlist")) {
            	bc=readStartStationList(parser, bc);
            } else if(name.equals("arrivelist")) {
            	bc=readArriveStation(parser, bc);
            } else {
            	XmlParserUtils.skipElement(parser);
            }
        }
        return bc;
    }

    /**
     * Builds a new list on each call, so a second linebcs element replaces the first list instead
     * of adding to it.
     */
    private static ResponseBc readBcList(XmlPullParser parser,ResponseBc bc) throws IOException, IllegalAccessException,
            InstantiationException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "linebcs");
        List<QueryBcline> list=new ArrayList<QueryBcline>();
        // An empty linebcs ends the loop at once and stores an empty list, not null; if linebcs is
        // absent, lineBcs stays null.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("linebc")) {
            	// readObject builds a QueryBcline from the linebc element using the class passed
            	// in; other children of linebcs are skipped.
            	QueryBcline object = XmlParserUtils.readObject(parser,QueryBcline.class, "linebc");
                list.add(object);
            } else {
            	XmlParserUtils.skipElement(parser);
            }
        }
        bc.setLineBcs(list);
        return bc;
    }
    
    /**
     * Uses the same steps as readBcList for the station children of startlist, giving
     * FilterStation items in document order.
     */
    private static ResponseBc readStartStationList(XmlPullParser parser,ResponseBc bc) throws IOException, IllegalAccessException,
    InstantiationException, XmlPullParserException {
    		parser.require(XmlPullParser.START_TAG, null, "startlist");
    		List<FilterStation> list=new ArrayList<FilterStation>();
    		while(parser.next()!=XmlPullParser.END_TAG) {
    			if(parser.getEventType()!=XmlPullParser.START_TAG) {
    				continue;
    			}
    			String name=parser.getName();
    			if(name.equals("station")) {
    				FilterStation filterStation=XmlParserUtils.readObject(parser, FilterStation.class, "station");
    				list.add(filterStation);
    			} else {
    				XmlParserUtils.skipElement(parser);
    			}
    		}
            bc.setStartStationList(list);
            return bc;
    }
    
    /**
     * Mirrors readStartStationList for arrivelist, but stores the result in the arrival list.
     */
    private static ResponseBc readArriveStation(XmlPullParser parser,ResponseBc bc) throws IOException, IllegalAccessException,
    InstantiationException, XmlPullParserException {
    		parser.require(XmlPullParser.START_TAG, null, "arrivelist");
    		List<FilterStation> list=new ArrayList<FilterStation>();
    		while(parser.next()!=XmlPullParser.END_TAG) {
    			if(parser.getEventType()!=XmlPullParser.START_TAG) {
    				continue;
    			}
    			String name=parser.getName();
    			if(name.equals("station")) {
    				FilterStation filterStation=XmlParserUtils.readObject(parser, FilterStation.class, "station");
    				list.add(filterStation);
    			} else {
    				XmlParserUtils.skipElement(parser);
    			}
    		}
            bc.setArriveStationList(list);
            return bc;
    }
    
	public ResultEntity getResult() {
		return result;
	}
	public void setResult(ResultEntity result) {
		this.result = result;
	}
	public List<QueryBcline> getLineBcs() {
		return lineBcs;
	}
	public void setLineBcs(List<QueryBcline> lineBcs) {
		this.lineBcs = lineBcs;
	}
	public List<FilterStation> getStartStationList() {
		return startStationList;
	}
	public void setStartStationList(List<FilterStation> startStationList) {
		this.startStationList = startStationList;
	}
	public List<FilterStation> getArriveStationList() {
		return arriveStationList;
	}
	public void setArriveStationList(List<FilterStation> arriveStationList) {
		this.arriveStationList = arriveStationList;
	}

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

	
}
