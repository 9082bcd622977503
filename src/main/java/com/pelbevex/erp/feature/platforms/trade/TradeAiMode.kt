/*
 * Builds the trade market's AI studio page on the shared AiModeScreen, supplying fixed Arabic
 * suggestion and task prompts plus an ask callback. Each question, with its level and history,
 * goes to PelbevexAiMode.ask under the "Trade" domain. Every ask also carries a text snapshot of the
 * live market built by tradeAiContext from the TradeContext, covering products, companies, open
 * RFQs and freight rates. All questions from one page visit share the same conversation id.
 */
package com.pelbevex.erp.feature.platforms.trade

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.DesignServices
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.QueryStats
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

import com.pelbevex.erp.ai.PelbevexAiMode
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.PL
import com.pelbevex.storefront.ui.AiModeScreen
import com.pelbevex.storefront.ui.AiModeSuggestion
import com.pelbevex.storefront.ui.AiModeTask

import java.util.Locale

/**
 * صفحة استوديو وضع الذكاء الاصطناعي لسوق التجارة —
 * الاستوديو العام نفسه المشترك في تطبيق المتجر ([AiModeScreen])، مُبنى حول بيانات السوق
 * الحيّة: فهرس المنتجات وثقة الموردين وأسعار الشحن والطلبات المفتوحة.
 */
@Composable
fun TradeAiModePage(ctx: TradeContext, graph: AppGraph, tenant: String) {
    // remember keeps this id across recompositions, so every ask on the page reuses it, while the
    // millisecond timestamp gives each fresh entry into the page a new conversation.
    val conversation = remember { "trade-ai-${System.currentTimeMillis()}" }
    val suggestions = listOf(
        AiModeSuggestion(
            "ابحث عن مصنّعين في سوق NOVAMART لما أحتاجه، وقارن بين أفضل ثلاثة موردين، وأنشئ تقريرًا تحليليًا.",
        ),
        AiModeSuggestion(
            "أثناء المفاوضات، كيف تساعدني في الحصول على أسعار أفضل، والرد على أسئلة الموردين، وتوسيع قائمة الموردين؟",
        ),
        AiModeSuggestion("اكتب نص ملصق تسويقي ترويجي لمنتج من منتجاتي، بأسلوب حيوي ونشيط يعكس أجواء العلامة.", Icons.Default.Campaign),
    )
    val tasks = listOf(
        AiModeTask(
            "التصميم",
            Icons.Default.DesignServices,
            "صمّم لي فكرة منتج وتغليفه ومواصفاته لأطلب تصنيعه من موردي السوق",
        ),
        AiModeTask(
            "اكتشاف الترندات",
            Icons.Default.QueryStats,
            "ما الترندات الحالية في سوق NOVAMART؟ ما الفئات والمنتجات الأكثر طلبًا ونموًا؟",
        ),
        AiModeTask(
            "التحقق من المورد",
            Icons.Default.VerifiedUser,
            "كيف أتحقق من مورد قبل التعامل معه؟ قيّم أعلى الموردين ثقة في السوق ونقاط قوتهم وضعفهم",
        ),
        AiModeTask(
            "تكلفة الشحن",
            Icons.Default.LocalShipping,
            "قارن تكلفة ومدة الشحن البحري والجوي والبري لشحنة نموذجية واقترح الأنسب",
        ),
    )

    // The ask lambda is remembered per graph, tenant and ctx, so a new TradeContext yields a new
    // callback; tradeAiContext runs inside it, so the snapshot is rebuilt on every question.
    AiModeScreen(
        suggestions = suggestions,
        tasks = tasks,
        unlockHint = "استورد بذكاء مع",
        textColor = Color(0xFF4338CA),
        accentColor = Color(0xFFCF8E0A),
        ask = remember(graph, tenant, ctx) {
            { question, level, history ->
                PelbevexAiMode.ask(
                    graph,
                    tenantId = tenant,
                    module = "Trade",
                    conversationId = conversation,
                    question = question,
                    level = level,
                    history = history,
                    context = tradeAiContext(ctx),
                )
            }
        },
    )
}

/**
 * يُصدّر سوق التجارة الحي كسياق للمساعد: الفهرس (مع السعر والثقة والشحن)،
 * الموردون والجهات مع نقاطهم، الطلبات المفتوحة، وأسعار الشحن الاسترشادية.
 */
internal fun tradeAiContext(ctx: TradeContext): String = buildString {
    // The leading instruction tells the model to answer in Arabic and to name products or
    // suppliers only from the data that follows.
    appendLine(
        "سوق NOVAMART للخدمات اللوجستية والتجارة بين الشركات (B2B). " +
            "أجب بالعربية، واعتمد على بيانات السوق التالية فقط عند ذكر منتجات أو موردين، " +
            "ولا تخترع أسماء.",
    )
    // The own-company line is written only when ctx.me is non-null.
    ctx.me?.let { me ->
        appendLine("شركتي في السوق: ${me["Name"]} (${choiceText(PL.countries, me["Country"])})")
    }
    // Counts items per Category value and keeps the 12 most frequent, so counts {A:5, B:2} render
    // as "A (5)، B (2)"; with no items the whole line is skipped.
    ctx.items.groupingBy { it.record["Category"] }.eachCount().entries
        .sortedByDescending { it.value }.take(12)
        .takeIf { it.isNotEmpty() }?.let { cats ->
            appendLine("الفئات: " + cats.joinToString("، ") {
                "${choiceText(PL.tradeModelsCategories, it.key)} (${it.value})"
            })
        }
    // Items are ranked by trust total and capped at 60, so the snapshot length stays bounded
    // however large the catalog grows.
    val indexRows = ctx.items.sortedByDescending { it.trust.total }.take(60)
    appendLine(
        "المنتجات (الاسم | الفئة | السعر | الحد الأدنى | مدة التجهيز | المنشأ | المورد | ثقة المورد):",
    )
    indexRows.forEach { p ->
        val (lo, hi) = p.priceRange
        // A range (12.5, 20.0) becomes "12.50–20", while equal bounds show only the low value.
        val price = money(lo) + if (hi > lo) "–" + money(hi) else ""
        // A positive leadDays wins over readyToShip; the dash appears only when neither applies.
        val lead = when {
            p.leadDays > 0 -> "${p.leadDays} يوم"
            p.readyToShip -> "متوفر للإرسال"
            else -> "—"
        }
        // The " معتمد" suffix is appended only for verified items.
        appendLine(
            "- ${p.name} | ${choiceText(PL.tradeModelsCategories, p.record["Category"])} | " +
                "${price} ${p.currency} | ${tradeQty(p.minOrder)} | $lead | " +
                "${choiceText(PL.countries, p.country)} | ${p.supplierName.ifBlank { "—" }} | ${p.trust.total}/100" +
                if (p.verified) " معتمد" else "",
        )
    }
    appendLine("الموردون (الاسم | النوع | الدولة | الثقة | الطلبيات | التقييم | نسبة النزاعات):")
    // Each company row is scored with trustScore against the same data and the top 30 by total are
    // listed. Rating appears only when reviews > 0 and dispute rate only when orders > 0, e.g.
    // 0.12 prints as "12%".
    ctx.data.rows("GtlCompanies")
        .map { it to trustScore(it, ctx.data) }
        .sortedByDescending { it.second.total }
        .take(30)
        .forEach { (r, s) ->
            appendLine(
                "- ${r["Name"]} | ${choiceText(PL.tradeModelsCompanyKinds, r["Kind"])} | " +
                    "${choiceText(PL.countries, r["Country"])} | ${s.total}/100 | " +
                    "${s.orders} | ${if (s.reviews > 0) "%.1f".format(java.util.Locale.US, s.rating) else "—"} | " +
                    if (s.orders > 0) "%.0f%%".format(java.util.Locale.US, s.disputeRate * 100) else "—",
            )
        }
    // Only rows whose Status is exactly "open" qualify, taking the first 20 in row order; the line
    // is omitted when none match.
    ctx.data.rows("GtlRfqs").filter { it["Status"] == "open" }.take(20)
        .takeIf { it.isNotEmpty() }?.let { rfqs ->
            appendLine(
                "طلبات تسعير مفتوحة: " + rfqs.joinToString("؛ ") {
                    "${it["Title"]} (${tradeQty(it.number("Quantity"))})"
                },
            )
        }
    // Modes are listed in this fixed order with one shared USD suffix at the end.
    appendLine(
        "أسعار الشحن الاسترشادية لكل كجم: " +
            listOf("sea", "land", "rail", "air", "express").joinToString("، ") {
                "${choiceText(PL.tradeModelsServices, it)} ${ctx.config.freightRate(it)}"
            } + " USD",
    )
}

/**
 * Uses US locale for a dot separator and strips only an exact ".00" tail, so 3.0 gives "3", 3.5
 * gives "3.50" and 1234.0 gives "1234".
 */
private fun money(v: Double): String = "%.2f".format(java.util.Locale.US, v).removeSuffix(".00")
