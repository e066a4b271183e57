/*
 * Stand-in for the player SDK of the host app: what the SDK learnt of an opened vid, here its
 * definitions and the one being played.
 */
package com.tencent.qqlive.tvkplayer.api;

import java.util.ArrayList;
import java.util.List;

public class TVKNetVideoInfo {
    private final List<DefnInfo> mDefinitionList = new ArrayList<>();
    private DefnInfo mCurDefinition;

    public TVKNetVideoInfo(List<DefnInfo> definitions, DefnInfo current) {
        mDefinitionList.addAll(definitions);
        mCurDefinition = current;
    }

    public List<DefnInfo> getDefinitionList() {
        return mDefinitionList;
    }

    public DefnInfo getCurDefinition() {
        return mCurDefinition;
    }

    public static class DefnInfo {
        private final String mDefn;
        private final String mDefnName;
        private final int mVip;

        public DefnInfo(String defn, String defnName, int vip) {
            mDefn = defn;
            mDefnName = defnName;
            mVip = vip;
        }

        public String getDefn() {
            return mDefn;
        }

        public String getDefnName() {
            return mDefnName;
        }

        public int isVip() {
            return mVip;
        }
    }
}
