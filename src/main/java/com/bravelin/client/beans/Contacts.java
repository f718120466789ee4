/*
 * Holds one contact's ids, name, card, selection flag and type number; equality and hashing use
 * only card and name, so entries that differ just in ids, flag or type count as the same person in
 * lists and hash sets.
 */
package com.bravelin.client.beans;

import java.io.Serializable;

public class Contacts implements Serializable {
	private static final long serialVersionUID = 1L;
	private String cyuserid;
	private String cyusername;
	private String cyusercard;
	private String userid;
	private boolean isCheck;
	private int pType;
	
	@Override
	public boolean equals(Object anObject) {
		if (this == anObject) {
			return true;
		}

		if (anObject instanceof Contacts) {
			Contacts anOtherPerson = (Contacts) anObject;
			// Calls equals on this object's own card and name, so both must be set before
			// comparing; a null on the other side just yields false.
			if (cyusercard.equals(anOtherPerson.getCyusercard()) && cyusername.equals(anOtherPerson.getCyusername())) {
				return true;
			}
		}

		return false;
	}

	@Override
	public int hashCode() {
		// Built from the same two fields as equals, so equal contacts always share a hash;
		// overflow of the product simply wraps around.
		return cyusercard.hashCode()*cyusername.hashCode();
	}
	public boolean isCheck() {
		return isCheck;
	}
	public void setCheck(boolean isCheck) {
		this.isCheck = isCheck;
	}
	public String getCyuserid() {
		return cyuserid;
	}
	public void setCyuserid(String cyuserid) {
		this.cyuserid = cyuserid;
	}
	public String getCyusername() {
		return cyusername;
	}
	public void setCyusername(String cyusername) {
		this.cyusername = cyusername;
	}
	public String getCyusercard() {
		return cyusercard;
	}
	public void setCyusercard(String cyusercard) {
		this.cyusercard = cyusercard;
	}
	public String getUserid() {
		return userid;
	}
	public void setUserid(String userid) {
		this.userid = userid;
	}
	public int getpType() {
		return pType;
	}
	public void setpType(int pType) {
		this.pType = pType;
	}
	
}
