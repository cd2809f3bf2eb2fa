/*
 * Reuses the line-list screen of LineRecruitActivity for temporary lines. The three overrides
 * supply the title, the URL the list is fetched from, and the tap action, which opens the line's
 * detail page in WebActivity.
 */
package com.belmedor.areabusassistant.activity.custombus;

import android.os.Bundle;

import com.belmedor.areabusassistant.info.LineOpenLineBean;
import com.belmedor.areabusassistant.util.ServerURL;

/**
 * 临时线路（旅游包车）：列出临时线路，点详情在网页中打开该线路的介绍
 */
public class LineTempActivity extends LineRecruitActivity {

    @Override
    protected String getTitleText() {
        return "临时线路";
    }

    @Override
    protected String getLinesUrl() {
        return ServerURL.url_getTempLines;
    }

    @Override
    protected void openLine(LineOpenLineBean line) {
        Bundle bundle = new Bundle();
        // The detail page is chosen by appending the line id as a query parameter, so id 12 gives
        // url_getTempLinesDetail followed by "?id=12".
        bundle.putString("url", ServerURL.url_getTempLinesDetail + "?id=" + line.getLineId());
        bundle.putString("title", "线路详情");
        openActivity(WebActivity.class, bundle);
    }
}
