/*
 * Serializable wrapper that groups one LineEntity with a list of LineBcEntity items, a list of
 * TagStyleEntity items and a LineCommonEntity, so a line and its related data travel as one
 * object. Each field stays null until its setter runs, and the setters keep the references they
 * are given.
 */
package com.bravelin.client.entity;

import java.io.Serializable;
import java.util.List;

public class LineExpand implements Serializable {

    private static final long serialVersionUID = 1L;
    private LineEntity line;
    private List<LineBcEntity> lineBcList;
    private List<TagStyleEntity> styleList;
    private LineCommonEntity lineCommonEntity;

    public LineCommonEntity getLineCommonEntity() {
        return lineCommonEntity;
    }

    public void setLineCommonEntity(LineCommonEntity lineCommonEntity) {
        this.lineCommonEntity = lineCommonEntity;
    }

    public LineEntity getLine() {
        return line;
    }

    public void setLine(LineEntity line) {
        this.line = line;
    }

    public List<LineBcEntity> getLineBcList() {
        return lineBcList;
    }

    public void setLineBcList(List<LineBcEntity> lineBcList) {
        this.lineBcList = lineBcList;
    }

    public List<TagStyleEntity> getStyleList() {
        return styleList;
    }

    public void setStyleList(List<TagStyleEntity> styleList) {
        this.styleList = styleList;
    }

}
