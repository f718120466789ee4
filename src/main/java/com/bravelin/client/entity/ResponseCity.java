/*
 * Parses an XML city response into a ResponseCity holding a result entity, a version string and a
 * list of CityEntity items. parseXmlToEntity finds body under response; readBody reads result and
 * dadacity; readDadaCity reads the version and the citys list; and readCitys calls readcity for
 * each city element. All readers share one ResponseCity instance and follow the pull-parser steps
 * of requiring the opening tag, looping until the matching end tag, and skipping unknown children.
 * readcity is public, so it can also parse a single city element on its own.
 */
package com.bravelin.client.entity;

import com.bravelin.client.beans.CityEntity;
import com.bravelin.client.util2.XmlParserUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ResponseCity implements Serializable {

	/**
	 * 城市实体类
	 */
	private static final long serialVersionUID = 1L;
	private String currentversion;
	private List<CityEntity> cityAll;
	private ResultEntity result;
	
	public static ResponseCity parseXmlToEntity(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Returned as null if no body element appears before the closing response tag.
        ResponseCity city=null;
        parser.nextTag();
        // Throws XmlPullParserException if the first tag is not response; nothing is caught in
        // this class, so parse and IO errors reach the caller.
        parser.require(XmlPullParser.START_TAG, null, "response");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("body")) {
            	city=readBody(parser);
                // Only the first body is read, and the parser is left just after its closing tag.
                break;
            } else {
            	XmlParserUtils.skipElement(parser);
            }
        }
        return city;
    }

    private static ResponseCity readBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "body");
        ResponseCity city=new ResponseCity();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("result")) {
                	city.setResult(ResultEntity.readResult(parser));
                } else if (name.equals("dadacity")) {
                	// readDadaCity returns the same object it receives, so a result read earlier
                	// is kept.
                	city=readDadaCity(parser, city);
                } else {
                	XmlParserUtils.skipElement(parser);
                }
            }
        }
        return city;
    }

    private static ResponseCity readDadaCity(XmlPullParser parser, ResponseCity city) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "dadacity");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("citys")) {
            	city=readCitys(parser,city);//加载城市列表
            } else if(name.equals("currentversion")) {
            	// The version text is stored unparsed; if the element repeats, the last value
            	// wins.
            	parser.require(XmlPullParser.START_TAG, null, "currentversion");
            	String text=XmlParserUtils.readText(parser);
            	city.setCurrentversion(text);
            	parser.require(XmlPullParser.END_TAG, null, "currentversion");
            } else {
            	XmlParserUtils.skipElement(parser);
            }
        }
        return city;
    }

    /**
     * Creates a new list on each call, so a repeated citys element replaces the earlier list; an
     * empty citys gives an empty list, while a missing one leaves cityAll null.
     */
    private static ResponseCity readCitys(XmlPullParser parser,ResponseCity city) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "citys");
        List<CityEntity> list=new ArrayList<CityEntity>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("city")) {
            	CityEntity cityEntity=readcity(parser);
                list.add(cityEntity);
            } else {
            	XmlParserUtils.skipElement(parser);
            }
        }
        city.setCityAll(list);
        return city;
    }
    
    /**
     * Works on any parser positioned at a city start tag and returns once that city's end tag is
     * reached, leaving the parser there.
     */
    public static CityEntity readcity(XmlPullParser parser) throws IOException, XmlPullParserException {
    		parser.require(XmlPullParser.START_TAG, null, "city");
    		CityEntity cityEntity=new CityEntity();
    		// These start empty, so a missing name, spell or letter child leaves that field as an
    		// empty string rather than null.
    		String name="",spell="",letter="";
    		while(parser.next()!=XmlPullParser.END_TAG) {
    			if(parser.getEventType()!=XmlPullParser.START_TAG) {
    				continue;
    			}
    			String nameTag=parser.getName();
    			// cityid, provinceid, ishot and isbuy are read but not stored
    			if(nameTag.equals("cityid")) {
    				// The text is still read so the parser moves past it, and the END_TAG require
    				// confirms that the element held only text.
    				parser.require(XmlPullParser.START_TAG, null, "cityid");
    				XmlParserUtils.readText(parser);
    				parser.require(XmlPullParser.END_TAG, null, "cityid");
    			} else if(nameTag.equals("name")) {
    				parser.require(XmlPullParser.START_TAG, null, "name");
    				name=XmlParserUtils.readText(parser);
    				parser.require(XmlPullParser.END_TAG, null, "name");
    			} else if(nameTag.equals("provinceid")) {
    				parser.require(XmlPullParser.START_TAG, null, "provinceid");
    				XmlParserUtils.readText(parser);
    				parser.require(XmlPullParser.END_TAG, null, "provinceid");
    			} else if(nameTag.equals("spell")) {
    				parser.require(XmlPullParser.START_TAG, null, "spell");
    				spell=XmlParserUtils.readText(parser);
    				parser.require(XmlPullParser.END_TAG, null, "spell");
    			} else if(nameTag.equals("letter")) {
    				parser.require(XmlPullParser.START_TAG, null, "letter");
    				letter=XmlParserUtils.readText(parser);
    				parser.require(XmlPullParser.END_TAG, null, "letter");
    			} else if(nameTag.equals("ishot")) {
    				parser.require(XmlPullParser.START_TAG, null, "ishot");
    				XmlParserUtils.readText(parser);
    				parser.require(XmlPullParser.END_TAG, null, "ishot");
    			} else if(nameTag.equals("isbuy")) {
    				parser.require(XmlPullParser.START_TAG, null, "isbuy");
    				XmlParserUtils.readText(parser);
    				parser.require(XmlPullParser.END_TAG, null, "isbuy");
    			} else {
    				XmlParserUtils.skipElement(parser);
    			}
    		}
    		// The fields are set once, after the loop, so a repeated child such as name leaves
    		// only its last value.
    		cityEntity.setName(name);
    		cityEntity.setLetter(letter);
    		cityEntity.setSpell(spell);
            return cityEntity;
    }

	public ResultEntity getResult() {
		return result;
	}

	public void setResult(ResultEntity result) {
		this.result = result;
	}

	public List<CityEntity> getCityAll() {
		return cityAll;
	}

	public void setCityAll(List<CityEntity> cityAll) {
		this.cityAll = cityAll;
	}

	public String getCurrentversion() {
		return currentversion;
	}

	public void setCurrentversion(String currentversion) {
		this.currentversion = currentversion;
	}

	
    

	
}
