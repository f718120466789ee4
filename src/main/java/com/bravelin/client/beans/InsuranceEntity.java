/*
 * Describes one insurance product with supplier name, product code, price and description texts as
 * strings, plus two independent selection markers, a boolean isChecked and an int isSelect.
 */
package com.bravelin.client.beans;

import java.io.Serializable;

public class InsuranceEntity implements Serializable {

    public final static int DefultInsure = 1;// 默认的
    private String isrSupName;
    private String isrPrdCode;
    /**
     * Price is kept as a string, so parse it before any arithmetic; an unset price is null.
     */
    private String isrPrice;
    private String isrDesc;
    private String id;
    private String isrAmountDesc;
    /**
     * isChecked and isSelect are separate fields; setting one never changes the other, so code
     * that reads either must keep them in step itself.
     */
    private boolean isChecked;
    private int isSelect;
    
    public int getIsSelect() {
    
        return isSelect;
    }
    
    public void setIsSelect(int isSelect) {
    
        this.isSelect = isSelect;
    }

    public String getIsrAmountDesc() {

        return isrAmountDesc;
    }
    
    public String getIsrSupName() {

    
        return isrSupName;
    }
    
    public void setIsrSupName(String isrSupName) {

    
        this.isrSupName = isrSupName;
    }

    public void setIsrAmountDesc(String isrAmountDesc) {

        this.isrAmountDesc = isrAmountDesc;
    }

    public String getIsrDesc() {

        return isrDesc;
    }

    public void setIsrDesc(String isrDesc) {

        this.isrDesc = isrDesc;
    }

    public String getIsrPrice() {

        return isrPrice;
    }

    public void setIsrPrice(String isrPrice) {

        this.isrPrice = isrPrice;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIsrPrdCode() {
        return isrPrdCode;
    }

    public void setIsrPrdCode(String isrPrdCode) {
        this.isrPrdCode = isrPrdCode;
    }

    /**
     * Named getIsChecked rather than isChecked, so JavaBeans introspection reports the property as
     * isChecked.
     */
    public boolean getIsChecked() {
        return isChecked;
    }

    public void setIsChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

}
