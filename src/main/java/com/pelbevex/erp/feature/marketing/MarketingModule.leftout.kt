// Left out of MarketingModule.kt: the SWOT overview drawn with Section/SwotQuadrant/Red/Blue/Amber, which no file declares; the overview is MarketingScreen's SwotGrid (swotGridLambda). Kept verbatim, commented out.
/*
package com.pelbevex.erp.feature.marketing

// ---- MarketingModule.kt as merged from the first commit's pieces, lines 79-87, verbatim:
        return { data, actions ->
            Section("ماتريكس SWOT", "آخر تحليل ٢٠٢٦ — اضغط على الربع لإضافة بند جديد")
            // Rows are split by quadrant code s, w, o or t, and a row with any other code appears
            // in no quadrant.
            SwotQuadrant("نقاط القوة — S", Red, Icons.Outlined.Shield, data.rows("MktSwot").filter { it["Quadrant"] == "s" }, actions)
            SwotQuadrant("نقاط الضعف — W", Blue, Icons.Outlined.Build, data.rows("MktSwot").filter { it["Quadrant"] == "w" }, actions)
            SwotQuadrant("الفرص الخارجية — O", Red, Icons.Outlined.Shield, data.rows("MktSwot").filter { it["Quadrant"] == "o" }, actions)
            SwotQuadrant("التهديدات — T", Amber, Icons.Outlined.ReportProblem, data.rows("MktSwot").filter { it["Quadrant"] == "t" }, actions)
        }

*/
