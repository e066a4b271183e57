/*
 * Holds one answer option of a quest: a title, a type flag, a numeric value, a checked state and
 * free-text content. QuestItem reads isChecked and isDefaultOption and changes the checked state
 * through setChecked.
 */
package com.lanvenex.inspector.task.base;

/**
 * 问题选项类
 */
public class OptionItem {
    private String otitle;          // 选项标题
    /**
     * A value of 1 (OPTION_DEFAULT) marks the option QuestItem.getDefaultIndex picks first.
     */
    private int    oflag;           // 选项类型 1:默认问题选项
    private int    value;           // 选项内容
    private boolean isChecked;      // 选项是否被选中
    private String editContent;     // 自定义选项内容

    public int getType() {
        return oflag;
    }

    public String getTitle(){
        return otitle;
    }

    public void setTitle(String title){
        otitle = title;
    }

    /**
     * Package-private, used by QuestItem.getDefaultIndex to find the preselected option.
     */
    boolean isDefaultOption(){
        return oflag == OPTION_DEFAULT;
    }

    public int getValue(){
        return value;
    }

    boolean isChecked(){
        return isChecked;
    }

    /**
     * Package-private, so outside this package the checked state changes only through QuestItem's
     * selection methods.
     */
    void setChecked(boolean isChecked){
        this.isChecked = isChecked;
    }

    public String getEditContent(){
        return editContent;
    }

    /*选项类型*/
    private static final int OPTION_DEFAULT         = 1;     // 默认类选项

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append("otitle:").append(otitle)
                .append(",oflag:").append(oflag)
                .append(",value:").append(value)
                .append(",isChecked:").append(isChecked)
                .append(",editContent:").append(editContent);
        return sb.toString();
    }
}
