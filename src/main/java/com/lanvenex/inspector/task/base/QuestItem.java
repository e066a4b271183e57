/*
 * Holds one question with its options and enforces how the options may be selected. Single-choice
 * selection is allowed for base and radio types, and multi-choice only for the checkbox type.
 * getResult then collects the values of the checked options. getDefaultIndex tells a caller which
 * option to preselect.
 */
package com.lanvenex.inspector.task.base;

import java.util.ArrayList;
import java.util.List;

/**
 * 任务项类，含问题描述，含(单/多)选项
 */
public class QuestItem {
    private String qtitle;          // 问题标题
    private String qdesc;           // 问题描述
    private int    qtype;           // 问题类型 0:普通问题， 1:单选问题， 2:多选问题
    private int    qid;             // 问题序号
    private List<OptionItem> options; // 问题选项

    public String getTitle(){
        return qtitle;
    }

    public String getDescription(){
        return qdesc;
    }

    public int getQuestId(){
        return qid;
    }

    public int getType() {
        return qtype;
    }
    public List<OptionItem> getOptions(){
        return options;
    }

    /**
     * 获取当前问题的结果，即所有被选中选项的值。
     *
     * @return  List 被选中选项的值。
     */
    public List<Integer> getResult(){
        // Values come out in option order. For example, with options valued 0, 1, 2 and the first
        // and last checked, the result is [0, 2].
        List<Integer> ret = new ArrayList<>();
        for(OptionItem t: options){
            if(t.isChecked()){
                ret.add(t.getValue());
            }
        }
        return ret;
    }

    /**
     * 选中某个option
     *
     * @param idx option所在的位置。从0开始。
     */
    public void onSelectOption(int idx) {
        // Checkbox questions ignore single selection entirely. They must use onSelectMultiOption
        // instead.
        if (qtype != QUEST_TYPE_BASE && qtype != QUEST_TYPE_RADIO) {
            return;
        }

        // An out-of-range index returns early and keeps the previous selection.
        if (idx < 0 || idx >= options.size()) {
            return;
        }

        // Exactly one option ends up checked. For example, idx 1 with three options gives false,
        // true, false.
        for (int i = 0; i < options.size(); i++) {
            OptionItem t = options.get(i);
            t.setChecked(idx == i);
        }
    }

    /**
     * 多选题选中操作
     *
     * @param idxes 多选选中的索引数组
     */
    public void onSelectMultiOption(int[] idxes) {
        if (qtype != QUEST_TYPE_CHECKBOX) {
            return;
        }

        // A null or empty array keeps the previous selection rather than clearing it.
        if(idxes == null || idxes.length <= 0){
            return;
        }

        // All options are cleared first, so the array fully replaces the earlier selection.
        for (OptionItem t: options) {
            t.setChecked(false);
        }

        for(int t: idxes){
            // Invalid indexes are skipped silently. For example, {0, 5} with three options checks
            // only option 0.
            if(t < 0 || t >= options.size()){
                continue;
            }
            options.get(t).setChecked(true);
        }
    }

    /**
     * 获取默认选项的位置
     *
     * @return 默认选项的位置
     */
    public int getDefaultIndex(){
        // Returns the first option whose flag is 1. It returns 0 when none matches, and also when
        // the list is empty.
        for(int i = 0; i < options.size(); ++i){
            if(options.get(i).isDefaultOption()){
                return i;
            }
        }
        /*没有默认选项时返回第一个*/
        return 0;
    }


    /*问题的分类*/
    public static final int QUEST_TYPE_BASE         = 0;      // 普通问题
    /**
     * qtype values 0, 1 and 2 are the only ones the selection methods react to.
     */
    public static final int QUEST_TYPE_RADIO        = 1;      // 单选类问题
    public static final int QUEST_TYPE_CHECKBOX     = 2;      // 多选类问题

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append("qtitle:").append(qtitle)
                .append(",qdesc:").append(qdesc)
                .append(",qtype:").append(qtype)
                .append(",qid:").append(qid);
        if(options != null && !options.isEmpty()){
            sb.append(",options:").append("\n");
            for(int i = 0; i < options.size(); ++i){
                OptionItem option = options.get(i);
                sb.append("          |-- [").append(i).append("]")
                        .append(option == null ? "" : option.toString())
                        .append("\n");
            }
        }
        return sb.toString();
    }
}
