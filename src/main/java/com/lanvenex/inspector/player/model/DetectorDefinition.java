/*
 * Keeps the definitions (quality levels) offered for a video in insertion order, keyed by their
 * defn string, alongside the one currently selected. Entries arrive one at a time through
 * addDeformatInfo. The index methods translate between a position in that order and the key or
 * entry stored there, so getCurIndex and getDefinitionByIndex agree on positions as long as
 * nothing is added between calls. Static helpers map a numeric gear to a DEFLIST name and a name
 * to a resolution label.
 */
package com.lanvenex.inspector.player.model;

import android.text.TextUtils;

import com.tencent.qqlive.tvkplayer.api.TVKNetVideoInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DetectorDefinition implements Serializable{
    /**
     * Selected definition; getCurIndex reports -1 while it is null or its defn is empty.
     */
    public DeformatInfo currentDefinition;
    /**
     * Created lazily on the first add, so it stays null until then, and every reader treats null
     * like an empty map.
     */
    private LinkedHashMap<String, DeformatInfo> definitionMap;


    /**
     * Immutable value for one definition: its key, display name and VIP state as an int.
     */
    public static class DeformatInfo implements Serializable{
        private final String mDefn;
        private final String mDefnShowName;
        private final int mVipState;
        public DeformatInfo(String defn, String showName, int vipState)
        {
            mDefn = defn;
            mDefnShowName = showName;
            mVipState = vipState;
        }

        public DeformatInfo(TVKNetVideoInfo.DefnInfo defninfo)
        {
            mDefn = defninfo.getDefn();
            mDefnShowName = defninfo.getDefnName();
            mVipState = defninfo.isVip();
        }

        public String getDefn()
        {
            return mDefn;
        }

        public String getDefnShowName()
        {
            return  mDefnShowName;
        }

        public int getVipState()
        {
            return mVipState;
        }

        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            sb.append("defn=").append(mDefn).append(" defnShowName=").append(mDefnShowName);
            sb.append(" mVipState=").append(mVipState);

            return sb.toString();
        }
    }

    /**
     * Declaration order runs from highest to lowest quality and getDefString relies on it: ordinal
     * 0 is uhd, 4 is sd.
     */
    public enum DEFLIST
    {
        uhd,
        fhd,
        shd,
        hd,
        sd;
    }
    /**
     * Gear 1 gives "fhd"; a negative gear, or one of 5 or more, gives null.
     */
    public static String getDefString(int gear)
    {
        DEFLIST[] definition = DEFLIST.values();
        if (gear >= 0 && gear < definition.length)
            return definition[gear].name();
        else
            return null;
    }
    /**
     * Matching ignores case, so "FHD" gives "1080P"; null, empty or any other name gives
     * "unknown".
     */
    public static String getCommonDefString(String def){
        if(!TextUtils.isEmpty(def)){
            if(def.equalsIgnoreCase(DEFLIST.uhd.name())){
                return "4K";
            }else if(def.equalsIgnoreCase(DEFLIST.fhd.name())){
                return "1080P";
            }else if(def.equalsIgnoreCase(DEFLIST.shd.name())){
                return "720P";
            }else if(def.equalsIgnoreCase(DEFLIST.hd.name())){
                return "480P";
            }else if(def.equalsIgnoreCase(DEFLIST.sd.name())){
                return "320P";
            }
        }
        return "unknown";
    }

    public void addDeformatInfo(DeformatInfo defn)
    {
        if(defn != null)
        {
            // The lock also covers the lazy creation, so two first adds cannot each create a map.
            // Putting an existing key replaces its entry but keeps its original position.
            synchronized(this)
            {
                if (definitionMap == null)
                    definitionMap = new LinkedHashMap<String, DeformatInfo>();
                definitionMap.put(defn.getDefn(), defn);
            }
        }
    }
    public int getCurIndex()
    {
        int iCurIndex = -1;
        if(currentDefinition == null || TextUtils.isEmpty(currentDefinition.getDefn()))
            return iCurIndex;

        return getDefnIndex(currentDefinition.getDefn());
    }
    /**
     * Positions follow getDefList, i.e. insertion order: with keys sd then hd, index 1 yields the
     * hd entry, and an index outside 0..size-1 yields null.
     */
    public DeformatInfo getDefinitionByIndex(int index)
    {
        DeformatInfo definitionInfo = null;

        if(getDefList() == null)
            return definitionInfo;

        if(index >= 0 && index < getDefList().size())
        {
            String defn = getDefList().get(index);
            if(!TextUtils.isEmpty(defn))
                definitionInfo = definitionMap.get(defn);
        }

        return definitionInfo;
    }

    public List<DeformatInfo> getDeformatList(){
        List<DeformatInfo> defList = new ArrayList<DeformatInfo>();
        if (definitionMap != null && !definitionMap.isEmpty())
        {
            for (Map.Entry<String, DeformatInfo> entry : definitionMap.entrySet()) {
                defList.add(entry.getValue());
            }
        }

        return defList;
    }

    /**
     * Built fresh on each call, so it is never null and editing it does not touch the map.
     */
    public ArrayList<String> getDefList()
    {
        ArrayList<String> list = new ArrayList<String>();

        if (definitionMap != null && !definitionMap.isEmpty())
        {
            for (Map.Entry<String, DeformatInfo> entry : definitionMap.entrySet()) {
                list.add(entry.getKey());
            }
        }

        return list;
    }

    /**
     * The counter starts at -1 and rises once per entry visited, stopping at the matching key, so
     * a match on the first entry yields 0; with no map, an empty one or no matching key it is -1.
     */
    public int getDefnIndex(String defn)
    {
        int iIndex = -1;

        if(definitionMap != null && definitionMap.size()>0)
        {
            Iterator<Map.Entry<String,DeformatInfo>> iter = definitionMap.entrySet().iterator();
            while (iter.hasNext()) {
                iIndex++;
                Map.Entry<String,DeformatInfo> entry = iter.next();
                if (TextUtils.equals(entry.getKey(), defn)) {
                    return iIndex;
                }
            }
        }

        return -1;
    }
}
