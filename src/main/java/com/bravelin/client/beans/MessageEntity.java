/*
 * Plain holder for one message-box entry, with no logic. MessageAdapter reads its title, pushTime
 * and checkstatus to draw each row.
 */
package com.bravelin.client.beans;

/**
 * A message of the message box. checkstatus 2 means read; tag "advise" marks the answer to a feedback.
 */
public class MessageEntity {

    private int id;
    /**
     * Defaults to 0, which MessageAdapter treats as unread, like any value other than 2.
     */
    private int checkstatus;
    private String title;
    private String content;
    /**
     * Kept as raw text. MessageAdapter turns each "\n\t\t" in it into a space before showing it.
     */
    private String pushTime;
    private String tag;
    /**
     * Nothing here requires adviseTime or answer to be set when tag is "advise", or empty
     * otherwise.
     */
    private String adviseTime;
    private String answer;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCheckstatus() {
        return checkstatus;
    }

    public void setCheckstatus(int checkstatus) {
        this.checkstatus = checkstatus;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPushTime() {
        return pushTime;
    }

    public void setPushTime(String pushTime) {
        this.pushTime = pushTime;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getAdviseTime() {
        return adviseTime;
    }

    public void setAdviseTime(String adviseTime) {
        this.adviseTime = adviseTime;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

}
