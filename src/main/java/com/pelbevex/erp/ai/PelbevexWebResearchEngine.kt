/*
 * Answers a question with public web sources, ranked by how closely they match it, and turns them
 * into citation-numbered prompts and answers. research() checks connectivity and a 15-minute
 * preference cache, then queries four search providers in parallel under one timeout. It keeps the
 * most relevant results while spreading them across hosts, fetches each page to enrich its snippet
 * and date, ranks them again and caches the result. Every network read goes through httpGet, which
 * follows redirects by hand and checks each hop with isSafePublicUrl. ResearchBundle then builds
 * grounded and repair prompts, checks candidate answers for citations and key terms, and offers a
 * fallback answer.
 */
package com.pelbevex.erp.ai

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.text.Html
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject

/**
 * PELBEVEX Web Research Engine: يجمع مصادر ويب عامة مرتبة حسب صلتها بالسؤال
 * ويبني منها مطالبات موثقة بالإحالات للذكاء الاصطناعي.
 */
class PelbevexWebResearchEngine(context: Context) {
    /**
     * The application context is used for both the connectivity service and the cache preferences.
     */
    private val appContext = context.applicationContext
    /**
     * Each entry is one JSON string, keyed by the SHA-256 hex digest of the lowercased search
     * query (see cacheKey).
     */
    private val cache = appContext.getSharedPreferences("pelbevex_web_research_cache_v2", Context.MODE_PRIVATE)

    /**
     * rank is the result's position in its provider's list. relevanceScore takes 0.08 off for each
     * step down, so rank 0 loses nothing and rank 5 loses 0.4.
     */
    data class WebSource(
        val title: String,
        val url: String,
        val snippet: String,
        val host: String,
        val publishedDate: String? = null,
        val rank: Int = 0
    )

    /**
     * When a bundle comes from loadCache, originalQuestion is blank until research() copies the
     * caller's question into it.
     */
    data class ResearchBundle(
        val originalQuestion: String,
        val searchQuery: String,
        val retrievedAt: String,
        val sources: List<WebSource>,
        val fromCache: Boolean
    ) {
        // Uses the search query when the original question is blank, which is the case for a
        // bundle read straight from the cache.
        private fun keyTerms(): List<String> =
            queryTermsForGrounding(originalQuestion.ifBlank { searchQuery })

        // Picks the snippet sentences that best support the question, so prompts carry short
        // evidence instead of whole page text.
        private fun evidenceFor(source: WebSource): String {
            val terms = keyTerms()
            val clean = source.snippet.replace(Regex("\\s+"), " ")
            // The split happens after '.', '!', '؟' or '؛'. Fragments shorter than 35 characters
            // are dropped as too short to serve as evidence.
            val sentences = clean
                .split(Regex("(?<=[.!؟؛])\\s+|\\n+"))
                .map { it.trim() }
                .filter { it.length >= 35 }
            // Keeps at most three sentences with a positive score, best first. Sentences scoring
            // zero or less are never chosen here.
            val bestSentences = sentences
                .map { it to evidenceSentenceScore(it, terms) }
                .sortedByDescending { it.second }
                .filter { it.second > 0.0 }
                .take(3)
                .map { it.first }
            // If no sentence scores above zero, the first two sentences are used instead. The
            // result is capped at 1350 characters, and it is empty when the snippet has no
            // sentence of 35 or more characters.
            return (bestSentences.ifEmpty { sentences.take(2) }).joinToString(" ").take(1350)
        }

        // Only the first five sources are listed, numbered from [1]. That numbering matches the
        // web-1, web-2 ids from aiSources, so citations in the answer line up with the sources the
        // interface shows.
        fun toGroundedPrompt(): String = buildString {
            appendLine("أنت PELBEVEX AI في وضع Web Research. المطلوب جواب عربي طبيعي ومباشر عن السؤال الحالي فقط.")
            appendLine("استخدم حصراً الأدلة المرقمة أدناه للمعلومات الخارجية. لا تستدعِ ذاكرة موضوع آخر، ولا تنتقل إلى الموارد البشرية أو ERP إلا إذا سأل المستخدم عنها صراحة.")
            appendLine("ابدأ بخلاصة مفيدة من 2-4 جمل، ثم نقاط عملية أو تفاصيل عند الحاجة. اربط كل معلومة مهمة بإحالة [1] أو [2] بجانبها.")
            appendLine("إذا كانت المصادر تختلف فاشرح الاختلاف. إذا لم تكف الأدلة فقل ما الذي لم يثبت بدلاً من التخمين.")
            appendLine("لا تكرر قائمة الروابط في متن الإجابة؛ الواجهة ستعرض المصادر منفصلة. تاريخ البحث: $retrievedAt")
            appendLine()
            appendLine("سؤال المستخدم بالضبط:")
            appendLine(originalQuestion.take(1_200))
            appendLine()
            appendLine("الأدلة المنتقاة ذات الصلة:")
            sources.take(5).forEachIndexed { index, source ->
                appendLine("[${index + 1}] ${source.title}")
                appendLine("المصدر: ${source.host}${source.publishedDate?.let { " • $it" } ?: ""}")
                appendLine("الدليل: ${evidenceFor(source)}")
                appendLine()
            }
            // coerceAtLeast(1) keeps the citation range readable as [1]..[1] when there are no
            // sources.
            appendLine("تعليمات أخيرة: يجب أن تتعلق كل فقرة بسؤال المستخدم نفسه، وأن تحتوي الإجابة على إحالة واحدة على الأقل من [1]..[${sources.take(5).size.coerceAtLeast(1)}].")
        }

        // Used after isGroundedAnswer rejects an answer. It sends the rejected text, capped at
        // 1800 characters, together with the evidence of the first four sources so the model can
        // rewrite it.
        fun toRepairPrompt(candidate: String): String = buildString {
            appendLine("أعد صياغة الإجابة التالية لأنها خرجت عن سؤال المستخدم أو لم تكن grounded بما يكفي.")
            appendLine("احذف أي موضوع غير موجود في السؤال والأدلة. أعط جواباً مفيداً وطبيعياً، مع إحالات [1] [2] بجوار الحقائق.")
            appendLine("السؤال: ${originalQuestion.take(1_000)}")
            appendLine("الإجابة المرفوضة: ${candidate.take(1_800)}")
            appendLine()
            appendLine("الأدلة الصحيحة:")
            sources.take(4).forEachIndexed { index, source -> appendLine("[${index + 1}] ${source.title}: ${evidenceFor(source)}") }
        }

        // An answer must be at least 70 characters after trimming and contain a single-digit
        // citation from [1] to [9]. It must also mention enough key terms of three or more
        // characters. With fewer than three terms one match is enough, otherwise two are needed.
        // For example, five terms with two found returns true. If no term is long enough, only the
        // length and citation checks apply.
        fun isGroundedAnswer(answer: String): Boolean {
            val clean = answer.trim()
            if (clean.length < 70 || !Regex("\\[[1-9]\\]").containsMatchIn(clean)) return false
            val terms = keyTerms().filter { it.length >= 3 }
            if (terms.isEmpty()) return true
            // The answer goes through the same grounding normalizer used for the question, so
            // substring matching compares text in the same form.
            val normalizedAnswer = normalizeForGrounding(clean)
            val matched = terms.count { normalizedAnswer.contains(it) }
            return matched >= if (terms.size < 3) 1 else 2
        }

        // Writes one bullet per source for at most four sources, each ending with its citation
        // number. When the extracted evidence is blank, the first 420 characters of the raw
        // snippet are used. With no sources, the output is only the heading plus a notice.
        fun fallbackAnswer(): String = buildString {
            appendLine("**الخلاصة من نتائج البحث الحالية:**")
            sources.take(4).forEachIndexed { index, source ->
                val snippet = evidenceFor(source).ifBlank { source.snippet.take(420) }
                appendLine("- $snippet [${index + 1}]")
            }
            if (sources.isEmpty()) appendLine("لم أجد أدلة نصية كافية للإجابة بثقة.")
        }.trim()

        // Covers every source, not just the five in the prompt. The score drops by 0.08 per
        // position with a floor of 0.55: index 0 gives 1.0, index 5 gives 0.6, and index 6 would
        // be 0.52, which is raised to 0.55. listOfNotNull drops a null display date, leaving just
        // the host.
        fun aiSources(): List<AiSource> = sources.mapIndexed { index, source ->
            AiSource(
                id = "web-${index + 1}",
                title = source.title,
                sourceType = "web",
                sourceRef = source.url,
                module = listOfNotNull(source.host, displayPublishedDate(source.publishedDate)).joinToString(" • "),
                score = (1.0 - index * 0.08).coerceAtLeast(0.55)
            )
        }
    }

    data class Decision(
        val shouldResearch: Boolean,
        val explicit: Boolean,
        val blockedReason: String? = null,
        val sanitizedQuery: String = ""
    )

    /**
     * Copies the policy outcome field by field into this class's own Decision type.
     */
    fun decide(rawText: String, forceWeb: Boolean = false): Decision {
        val outcome = PelbevexWebSearchPolicy.decide(rawText, forceWeb)
        return Decision(outcome.shouldResearch, outcome.explicit, outcome.blockedReason, outcome.sanitizedQuery)
    }

    /**
     * Steps run in this order: connectivity, trimming to 600 characters, the blank check, the
     * cache lookup, then network work under an 18-second limit. runCatching turns every error,
     * including the timeout, into a failed Result. A cache hit returns before the timeout block
     * begins.
     */
    suspend fun research(originalQuestion: String, sanitizedQuery: String, maxResults: Int = 5): Result<ResearchBundle> = runCatching {
        if (!hasInternetCapability()) error("لا يوجد اتصال إنترنت متاح للجهاز الآن.")
        val query = sanitizedQuery.trim().take(600)
        if (query.isBlank()) throw IllegalArgumentException("استعلام البحث فارغ")
        // Cached bundles are stored without the question, so the caller's question is filled in
        // and fromCache is set to true.
        loadCache(query)?.let { return@runCatching it.copy(originalQuestion = originalQuestion, fromCache = true) }
        withTimeout(18_000) {
            // The expanded query only goes to the providers. Both selectSources calls score
            // against the unexpanded query.
            val providerQuery = optimizeSearchQuery(query)
            // مزودو البحث يُستدعَون بالتوازي وتُدمج نتائجهم
            val raw = coroutineScope {
                listOf(
                    async(Dispatchers.IO) { runCatching { searchDuckDuckGoHtml(providerQuery, 10) }.getOrDefault(emptyList()) },
                    async(Dispatchers.IO) { runCatching { searchDuckDuckGoLite(providerQuery, 10) }.getOrDefault(emptyList()) },
                    async(Dispatchers.IO) { runCatching { searchBingRss(providerQuery, 10) }.getOrDefault(emptyList()) },
                    async(Dispatchers.IO) { runCatching { searchDuckDuckGoInstant(providerQuery, 10) }.getOrDefault(emptyList()) }
                ).awaitAll().flatten()
            }
            if (raw.isEmpty()) error("لم يعثر بحث الويب على مصادر عامة قابلة للقراءة من مزودي البحث المتاحين.")
            // The first pass keeps a few extra candidates: maxResults 5 keeps 7, and maxResults 6
            // or more keeps 8. This leaves spares in case enrichment changes the scores.
            val filtered = selectSources(raw, query, (maxResults.coerceIn(1, 6) + 2).coerceAtMost(8))
            if (filtered.isEmpty()) error("وجدت نتائج بحث، لكن لم أجد مصادر مرتبطة بالسؤال بدرجة كافية لأعرضها بثقة.")
            // Pages are fetched in parallel. A page that fails to load keeps its search snippet
            // unchanged.
            val enriched = coroutineScope { filtered.map { source -> async(Dispatchers.IO) { runCatching { enrichSource(source) }.getOrDefault(source) } }.awaitAll() }
            // Ranks again using the enriched snippets, trims to the final count and caches the
            // bundle under the trimmed query.
            selectSources(enriched, query, maxResults.coerceIn(1, 6))
                .filter { it.url.isNotBlank() }.let { if (it.isEmpty()) error("تعذر قراءة نتائج بحث موثوقة الآن.") else it }
                .let { ResearchBundle(originalQuestion, query, nowLabel(), it, false) }
                .also { saveCache(it) }
        }
    }

    /**
     * Returns true when the connectivity service is unavailable, and false when there is no active
     * network or its capabilities cannot be read.
     */
    private fun hasInternetCapability(): Boolean {
        val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return true
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Two regexes accept either attribute order (class before href, or href before class). Their
     * matches are merged in document order so that idx follows the page.
     */
    internal fun searchDuckDuckGoHtml(query: String, limit: Int): List<WebSource> {
        val encoded = URLEncoder.encode(query, "UTF-8")
        val html = httpGet("https://html.duckduckgo.com/html/?q=$encoded", maxChars = 700_000) ?: return emptyList()
        val anchorRegex = Regex("<a[^>]*class=[\\\"'][^\\\"']*result__a[^\\\"']*[\\\"'][^>]*href=[\\\"']([^\\\"']+)[\\\"'][^>]*>(.*?)</a>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
        val altAnchorRegex = Regex("<a[^>]*href=[\\\"']([^\\\"']+)[\\\"'][^>]*class=[\\\"'][^\\\"']*result__a[^\\\"']*[\\\"'][^>]*>(.*?)</a>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
        val anchors = (anchorRegex.findAll(html).toList() + altAnchorRegex.findAll(html).toList()).sortedBy { it.range.first }
        val out = mutableListOf<WebSource>()
        // return@forEachIndexed skips to the next anchor. Once the limit is reached, the remaining
        // anchors are passed over without being added.
        anchors.forEachIndexed { idx, match ->
            if (out.size >= limit) return@forEachIndexed
            val rawUrl = match.groupValues[1]
            val url = unwrapDuckDuckGoUrl(rawUrl)?.takeIf { isSafePublicUrl(it) } ?: return@forEachIndexed
            if (out.any { it.url == url }) return@forEachIndexed
            val title = decodeHtml(stripTags(match.groupValues[2])).trim().ifBlank { hostOf(url) }
            // The snippet is searched in up to 2800 characters following the anchor, and the
            // window is clamped to the end of the page.
            val tail = html.substring(match.range.last.coerceAtMost(html.lastIndex), minOf(match.range.last + 2_800, html.length))
            val snippetMatch = Regex("<(?:a|div)[^>]*class=[\\\"'][^\\\"']*result__snippet[^\\\"']*[\\\"'][^>]*>(.*?)</(?:a|div)>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)).find(tail)
            val snippet = snippetMatch?.groupValues?.getOrNull(1)?.let { cleanText(decodeHtml(stripTags(it))) }.orEmpty()
            out += WebSource(title.take(220), url, snippet.take(900), hostOf(url), rank = idx)
        }
        return out
    }

    /**
     * In this format every result link is marked rel="nofollow". Links pointing back to
     * duckduckgo.com are skipped as navigation rather than results.
     */
    internal fun searchDuckDuckGoLite(query: String, limit: Int): List<WebSource> {
        val encoded = URLEncoder.encode(query, "UTF-8")
        val html = httpGet("https://lite.duckduckgo.com/lite/?q=$encoded", maxChars = 650_000) ?: return emptyList()
        val anchorRegex = Regex("<a[^>]*rel=[\\\"']nofollow[\\\"'][^>]*href=[\\\"']([^\\\"']+)[\\\"'][^>]*>(.*?)</a>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
        val out = mutableListOf<WebSource>()
        anchorRegex.findAll(html).forEachIndexed { idx, match ->
            if (out.size >= limit) return@forEachIndexed
            val url = unwrapDuckDuckGoUrl(match.groupValues[1])?.takeIf { isSafePublicUrl(it) } ?: return@forEachIndexed
            if (hostOf(url).contains("duckduckgo.com", ignoreCase = true) || out.any { it.url == url }) return@forEachIndexed
            val title = cleanText(decodeHtml(stripTags(match.groupValues[2]))).ifBlank { hostOf(url) }
            val tail = html.substring(match.range.last.coerceAtMost(html.lastIndex), minOf(match.range.last + 2_500, html.length))
            val snippetMatch = Regex("<td[^>]*class=[\\\"'][^\\\"']*result-snippet[^\\\"']*[\\\"'][^>]*>(.*?)</td>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)).find(tail)
            val snippet = snippetMatch?.groupValues?.getOrNull(1)?.let { cleanText(decodeHtml(stripTags(it))) }.orEmpty()
            out += WebSource(title.take(220), url, snippet.take(900), hostOf(url), rank = idx)
        }
        return out
    }

    /**
     * The abstract, when present with a usable URL, goes first with rank 0. Related topics follow
     * in JSON order with rank set to the current output size. Grouped topics carry a nested
     * "Topics" array, which walk visits recursively. The limit stops both the recursion and the
     * outer loop.
     */
    internal fun searchDuckDuckGoInstant(query: String, limit: Int): List<WebSource> {
        val encoded = URLEncoder.encode(query, "UTF-8")
        val json = httpGet("https://api.duckduckgo.com/?q=$encoded&format=json&no_html=1&skip_disambig=1", maxChars = 500_000) ?: return emptyList()
        val root = runCatching { JSONObject(json) }.getOrNull() ?: return emptyList()
        val out = mutableListOf<WebSource>()
        val abstractText = root.optString("AbstractText").trim()
        val abstractUrl = root.optString("AbstractURL").trim()
        if (abstractText.isNotBlank() && isSafePublicUrl(abstractUrl)) {
            out += WebSource(root.optString("Heading").ifBlank { root.optString("AbstractSource") }.ifBlank { hostOf(abstractUrl) }, abstractUrl, abstractText, hostOf(abstractUrl), rank = 0)
        }
        fun walk(array: JSONArray) {
            for (i in 0 until array.length()) {
                if (out.size >= limit) return
                val item = array.optJSONObject(i) ?: continue
                val nested = item.optJSONArray("Topics")
                if (nested != null) walk(nested) else {
                    val url = item.optString("FirstURL").trim()
                    val text = item.optString("Text").trim()
                    // The title is the text before the first " - ", capped at 180 characters. The
                    // full text, up to 900 characters, becomes the snippet.
                    if (text.isNotBlank() && isSafePublicUrl(url) && out.none { it.url == url }) out += WebSource(text.substringBefore(" - ").take(180), url, text.take(900), hostOf(url), rank = out.size)
                }
            }
        }
        walk(root.optJSONArray("RelatedTopics") ?: JSONArray())
        return out
    }

    /**
     * Reads the RSS form of the search page with regexes rather than an XML parser. pubDate
     * becomes publishedDate, capped at 40 characters.
     */
    internal fun searchBingRss(query: String, limit: Int): List<WebSource> {
        val encoded = URLEncoder.encode(query, "UTF-8")
        val xml = httpGet("https://www.bing.com/search?q=$encoded&format=rss", maxChars = 650_000) ?: return emptyList()
        val itemRegex = Regex("<item>([\\s\\S]*?)</item>", RegexOption.IGNORE_CASE)
        val out = mutableListOf<WebSource>()
        itemRegex.findAll(xml).forEachIndexed { idx, item ->
            if (out.size >= limit) return@forEachIndexed
            val c = item.groupValues[1]
            fun field(name: String): String {
                val m = Regex("<$name>([\\s\\S]*?)</$name>", RegexOption.IGNORE_CASE).find(c)?.groupValues?.getOrNull(1).orEmpty()
                // CDATA markers are removed before tags are stripped, so text wrapped in CDATA is
                // kept.
                return cleanText(decodeHtml(stripTags(m.replace("<![CDATA[", "").replace("]]>", ""))))
            }
            val url = field("link").trim()
            if (isSafePublicUrl(url) && out.none { it.url == url }) out += WebSource(field("title").ifBlank { hostOf(url) }.take(220), url, field("description").take(1_100), hostOf(url), field("pubDate").takeIf { it.isNotBlank() }?.take(40), idx)
        }
        return out
    }

    /**
     * Removes entries with a blank URL or host, keeps the first entry for each URL, then drops
     * anything below the relevance threshold. The first pass takes the best entry from each host.
     * The second pass fills any free slots by score. For example, with maxResults 3 and a ranking
     * of a.com(1), a.com(2), b.com, the result is a.com(1), b.com, a.com(2).
     */
    private fun selectSources(results: List<WebSource>, query: String, maxResults: Int): List<WebSource> {
        val terms = queryTerms(query)
        val q = normalizeSearchText(query)
        return results.filter { it.url.isNotBlank() && it.host.isNotBlank() }.distinctBy { it.url }
            .map { it to relevanceScore(it, q, terms) }
            .filter { it.second >= minimumRelevance(terms.size) }
            .sortedByDescending { it.second }
            .map { it.first }
            .let { ranked -> buildList { val hosts = mutableSetOf<String>(); ranked.forEach { if (size < maxResults && hosts.add(it.host.lowercase(Locale.ROOT))) add(it) }; ranked.forEach { if (size < maxResults && none { s -> s.url == it.url }) add(it) } } }
    }

    /**
     * The score starts from host authority minus the rank penalty. The whole normalized query adds
     * 10 if found in the title and 6 if found in the snippet, but only for queries of four or more
     * characters. Each term adds 3.2 in the title and 1.35 in the snippet, plus 5 times the share
     * of terms found. For example, a default host at rank 2 gives 1.84. With two terms, one found
     * only in the title, the score is 1.84 + 3.2 + 2.5 = 7.54.
     */
    private fun relevanceScore(source: WebSource, normalizedQuery: String, terms: List<String>): Double {
        val title = normalizeSearchText(source.title); val snippet = normalizeSearchText(source.snippet)
        var score = authorityScore(source.host) - source.rank * 0.08
        if (normalizedQuery.length >= 4 && title.contains(normalizedQuery)) score += 10.0
        if (normalizedQuery.length >= 4 && snippet.contains(normalizedQuery)) score += 6.0
        var matched = 0
        terms.forEach { t -> val inTitle = title.contains(t); val inSnippet = snippet.contains(t); if (inTitle || inSnippet) matched++; if (inTitle) score += 3.2; if (inSnippet) score += 1.35 }
        if (terms.isNotEmpty()) score += matched.toDouble() / terms.size * 5.0
        return score
    }

    /**
     * For one term, the 2.2 bar rejects an ordinary host (authority 2.0) that matches nothing. A
     * 5.0-authority host passes even with no match.
     */
    private fun minimumRelevance(termCount: Int): Double = when { termCount <= 1 -> 2.2; termCount == 2 -> 3.0; else -> 3.4 }

    /**
     * A short query of one to three terms that contains one of these broad-topic stems gets an
     * extra Arabic phrase appended, which widens what the providers return.
     */
    private fun optimizeSearchQuery(query: String): String {
        val terms = queryTerms(query); val n = normalizeSearchText(query)
        val broad = listOf("زياده","تحسين","طرق","استراتيجي","خطة","افكار","مبيعات","تسويق")
        return if (terms.size in 1..3 && broad.any { n.contains(it) }) "$query طرق عملية استراتيجيات أمثلة" else query
    }

    /**
     * The first matching tier wins: government and international bodies 5.0, education 4.0, listed
     * news hosts 3.6, Wikipedia 2.4, social platforms 0.5, and everything else 2.0.
     */
    private fun authorityScore(host: String): Double = host.lowercase(Locale.ROOT).let { h ->
        when { h.endsWith(".gov.sa") || h.endsWith(".gov") || h.contains("who.int") || h.contains("un.org") -> 5.0; h.endsWith(".edu") || h.endsWith(".edu.sa") -> 4.0; h.contains("reuters.com") || h.contains("apnews.com") || h.contains("bbc.") -> 3.6; h.contains("wikipedia.org") -> 2.4; h.contains("reddit.com") || h.contains("facebook.com") || h.contains("x.com") || h.contains("tiktok.com") -> 0.5; else -> 2.0 }
    }

    /**
     * Combines the search snippet, the meta or og description and the page's readable text. Parts
     * under 35 characters and exact duplicates are dropped, and the result is capped at 2700
     * characters. publishedDate is always replaced by the date found on the page, which is null
     * when the page has none.
     */
    internal fun enrichSource(source: WebSource): WebSource {
        if (!isSafePublicUrl(source.url)) return source
        val html = httpGet(source.url, maxChars = 360_000) ?: return source
        val date = extractPublishedDate(html); val meta = extractMetaContent(html, "description") ?: extractMetaProperty(html, "og:description"); val text = extractReadableText(html)
        return source.copy(snippet = listOf(source.snippet, meta.orEmpty(), text).map { cleanText(it) }.filter { it.length >= 35 }.distinct().joinToString(" ").take(2_700).ifBlank { source.snippet }, publishedDate = date)
    }

    /**
     * Keys are tried in the order listed. For each key the property form is tried before the name
     * form, and the first non-blank value wins, capped at 40 characters.
     */
    private fun extractPublishedDate(html: String): String? = listOf("article:published_time","datePublished","date","pubdate").firstNotNullOfOrNull { extractMetaProperty(html, it)?.takeIf { v -> v.isNotBlank() } ?: extractMetaContent(html, it)?.takeIf { v -> v.isNotBlank() } }?.take(40)
    /**
     * Two regexes cover both orders of the name and content attributes. The name is escaped so it
     * is matched literally.
     */
    private fun extractMetaContent(html: String, name: String): String? = (Regex("<meta[^>]+name=[\\\"']${Regex.escape(name)}[\\\"'][^>]+content=[\\\"']([^\\\"']+)[\\\"']", RegexOption.IGNORE_CASE).find(html) ?: Regex("<meta[^>]+content=[\\\"']([^\\\"']+)[\\\"'][^>]+name=[\\\"']${Regex.escape(name)}[\\\"']", RegexOption.IGNORE_CASE).find(html))?.groupValues?.getOrNull(1)?.let { cleanText(decodeHtml(it)) }
    private fun extractMetaProperty(html: String, property: String): String? = (Regex("<meta[^>]+property=[\\\"']${Regex.escape(property)}[\\\"'][^>]+content=[\\\"']([^\\\"']+)[\\\"']", RegexOption.IGNORE_CASE).find(html) ?: Regex("<meta[^>]+content=[\\\"']([^\\\"']+)[\\\"'][^>]+property=[\\\"']${Regex.escape(property)}[\\\"']", RegexOption.IGNORE_CASE).find(html))?.groupValues?.getOrNull(1)?.let { cleanText(decodeHtml(it)) }
    /**
     * Script, style, nav and footer blocks are removed before tags are stripped, so their code and
     * menus do not end up in the snippet. The output is capped at 2400 characters.
     */
    private fun extractReadableText(html: String): String { val cleaned = html.replace(Regex("<script[\\s\\S]*?</script>", RegexOption.IGNORE_CASE), " ").replace(Regex("<style[\\s\\S]*?</style>", RegexOption.IGNORE_CASE), " ").replace(Regex("<nav[\\s\\S]*?</nav>", RegexOption.IGNORE_CASE), " ").replace(Regex("<footer[\\s\\S]*?</footer>", RegexOption.IGNORE_CASE), " "); return cleanText(decodeHtml(stripTags(cleaned))).take(2_400) }

    /**
     * Allows at most four requests. Each redirect uses one, so a fourth redirect in a row ends
     * with null. Every hop is checked with isSafePublicUrl before it is opened. Any non-2xx final
     * status, refused content type or exception returns null, and the connection is disconnected
     * in every case.
     */
    private fun httpGet(url: String, maxChars: Int): String? {
        var current = url
        repeat(4) {
            if (!isSafePublicUrl(current)) return null
            val conn = runCatching { URL(current).openConnection() as? HttpURLConnection }.getOrNull() ?: return null
            try {
                conn.instanceFollowRedirects = false; conn.connectTimeout = 5_000; conn.readTimeout = 6_000; conn.requestMethod = "GET"
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) PELBEVEX-WebResearch/1.0")
                conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/json;q=0.9,*/*;q=0.7")
                conn.setRequestProperty("Accept-Language", "ar,en;q=0.8")
                val code = conn.responseCode
                if (code in 300..399) {
                    val location = conn.getHeaderField("Location").orEmpty().trim(); if (location.isBlank()) return null
                    // A relative Location header is resolved against the URL that was just
                    // requested.
                    val resolved = runCatching { URI(current).resolve(location).toString() }.getOrNull() ?: return null
                    // return@repeat moves on to the next attempt using the resolved URL.
                    if (!isSafePublicUrl(resolved)) return null else { current = resolved; return@repeat }
                }
                if (code !in 200..299) return null
                val contentType = conn.contentType.orEmpty().lowercase(Locale.ROOT)
                // Binary downloads, images and video are refused before any body is read.
                if (contentType.contains("application/octet-stream") || contentType.startsWith("image/") || contentType.startsWith("video/")) return null
                return conn.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                    val out = StringBuilder(); val buffer = CharArray(8192)
                    // Each read asks only for the characters still allowed, so the text never
                    // exceeds maxChars. A read of zero or less ends the loop.
                    while (out.length < maxChars) { val read = reader.read(buffer, 0, minOf(buffer.size, maxChars - out.length)); if (read <= 0) break; out.append(buffer, 0, read) }; out.toString()
                }
            } catch (_: Exception) { return null } finally { conn.disconnect() }
        }
        return null
    }

    /**
     * Protocol-relative links get https and root-relative links get the duckduckgo.com origin.
     * Redirect links under "/l/" are unwrapped from their uddg parameter. Every returned URL has
     * passed isSafePublicUrl.
     */
    private fun unwrapDuckDuckGoUrl(raw: String): String? {
        val decoded = decodeHtml(raw).trim(); val normalized = when { decoded.startsWith("//") -> "https:$decoded"; decoded.startsWith("/") -> "https://duckduckgo.com$decoded"; else -> decoded }
        val uri = runCatching { Uri.parse(normalized) }.getOrNull() ?: return null
        if (uri.host?.contains("duckduckgo.com", ignoreCase = true) == true && uri.path?.contains("/l/") == true) return uri.getQueryParameter("uddg")?.takeIf { isSafePublicUrl(it) }
        return normalized.takeIf { isSafePublicUrl(it) }
    }

    private fun isSafePublicUrl(value: String?): Boolean {
        if (value.isNullOrBlank()) return false
        return runCatching {
            // IPv6 hosts come back from URI in brackets
            val uri = URI(value); if (uri.scheme != "http" && uri.scheme != "https") return@runCatching false; val host = uri.host?.lowercase(Locale.ROOT)?.trim('.')?.removeSurrounding("[", "]") ?: return@runCatching false
            when { host == "localhost" || host.endsWith(".local") -> false; host.startsWith("127.") || host.startsWith("10.") || host.startsWith("192.168.") || host.startsWith("169.254.") -> false; Regex("^172\\.(1[6-9]|2\\d|3[01])\\.").containsMatchIn(host) -> false; host == "::1" || (host.contains(':') && (host.startsWith("fc") || host.startsWith("fd"))) -> false; else -> true }
        }.getOrDefault(false)
    }

    private fun hostOf(url: String) = runCatching { URI(url).host?.removePrefix("www.") ?: url }.getOrDefault(url)
    private fun stripTags(value: String) = value.replace(Regex("<[^>]+>"), " ")
    /**
     * The flags overload of Html.fromHtml is only available from API 24, so older devices use the
     * one-argument form.
     */
    private fun decodeHtml(value: String): String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(value, Html.FROM_HTML_MODE_LEGACY).toString() else @Suppress("DEPRECATION") Html.fromHtml(value).toString()
    private fun cleanText(value: String) = value.replace(Regex("\\s+"), " ").trim()
    private fun normalize(value: String) = value.lowercase(Locale.ROOT).replace(Regex("\\s+"), " ").trim()
    private fun normalizeSearchText(value: String) = normalizeForGrounding(value)
    private fun queryTerms(value: String) = queryTermsForGrounding(value)
    /**
     * Uses the device's default locale and local time, and is only used as a display label.
     */
    private fun nowLabel() = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date())
    /**
     * The query is lowercased so lookups ignore case. Each digest byte becomes two hex digits,
     * giving a 64-character key.
     */
    private fun cacheKey(query: String): String { val data = MessageDigest.getInstance("SHA-256").digest(query.lowercase(Locale.ROOT).toByteArray(Charsets.UTF_8)); return data.joinToString("") { "%02x".format(it) } }

    /**
     * The question and fromCache are not stored. A missing date is written as JSON null, and
     * apply() writes to disk in the background.
     */
    private fun saveCache(bundle: ResearchBundle) {
        val json = JSONObject().put("timestamp", System.currentTimeMillis()).put("searchQuery", bundle.searchQuery).put("retrievedAt", bundle.retrievedAt)
        val arr = JSONArray(); bundle.sources.forEach { arr.put(JSONObject().put("title", it.title).put("url", it.url).put("snippet", it.snippet).put("host", it.host).put("publishedDate", it.publishedDate ?: JSONObject.NULL).put("rank", it.rank)) }
        json.put("sources", arr); cache.edit().putString(cacheKey(bundle.searchQuery), json.toString()).apply()
    }

    /**
     * Returns null when the entry is missing, unreadable, older than the TTL or has no sources.
     * Expired entries stay in storage until a later save overwrites them.
     */
    private fun loadCache(query: String): ResearchBundle? {
        val raw = cache.getString(cacheKey(query), null) ?: return null
        return runCatching {
            val root = JSONObject(raw); if (System.currentTimeMillis() - root.optLong("timestamp") > CACHE_TTL_MS) return@runCatching null
            val arr = root.optJSONArray("sources") ?: return@runCatching null
            // optString turns a stored JSON null into the text "null", so that text is treated as
            // no date. A missing rank falls back to the array index.
            val sources = buildList { for (i in 0 until arr.length()) { val o = arr.optJSONObject(i) ?: continue; add(WebSource(o.optString("title"), o.optString("url"), o.optString("snippet"), o.optString("host"), o.optString("publishedDate").takeIf { it.isNotBlank() && it != "null" }, o.optInt("rank", i))) } }
            if (sources.isEmpty()) null else ResearchBundle("", root.optString("searchQuery", query), root.optString("retrievedAt").ifBlank { nowLabel() }, sources, true)
        }.getOrNull()
    }

    /**
     * Fifteen minutes, which is 900,000 ms.
     */
    companion object { private const val CACHE_TTL_MS = 15L * 60L * 1_000L }
}

/*
 * Scores text for how well it supports a query. The query and each sentence pass through the same
 * normalization. The query becomes at most twelve distinct terms, with stop words dropped. A
 * sentence's score is the share of those terms it contains.
 */
private val WEB_STOP_WORDS = setOf(
    "عن", "في", "من", "الى", "إلى", "على", "ما", "هو", "هي", "كيف",
    "لماذا", "هل", "مع", "او", "أو", "و", "ثم", "the", "a", "an", "of",
    "to", "in", "on", "for", "and", "or", "is", "are", "how", "what"
)

/**
 * Removes Arabic diacritics and tatweel and folds alef and ya variants, so spelling variants
 * compare equal; other symbols collapse to single spaces.
 */
private fun normalizeForGrounding(value: String): String {
    return value
        .lowercase(Locale.ROOT)
        .replace(Regex("[ًٌٍَُِّْـ]"), "")
        .replace('أ', 'ا')
        .replace('إ', 'ا')
        .replace('آ', 'ا')
        .replace('ى', 'ي')
        .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
        .replace(Regex("\\s+"), " ")
        .trim()
}

private fun queryTermsForGrounding(value: String): List<String> {
    return normalizeForGrounding(value)
        .split(' ')
        .map { it.trim() }
        .filter { it.length >= 2 && it !in WEB_STOP_WORDS }
        .distinct()
        .take(12)
}

private fun evidenceSentenceScore(
    sentence: String,
    terms: List<String>
): Double {
    if (terms.isEmpty()) return 1.0
    val normalized = normalizeForGrounding(sentence)
    // Matching is by substring, so with four terms of which two appear the score is 0.5.
    val hits = terms.count { normalized.contains(it) }
    return hits.toDouble() / terms.size.coerceAtLeast(1)
}

private fun displayPublishedDate(value: String?): String? {
    val raw = value?.trim().orEmpty()
    if (raw.isBlank()) return null
    // An ISO date anywhere in the text wins; otherwise the first 24 characters are shown.
    val isoMatch = Regex("\\d{4}-\\d{2}-\\d{2}").find(raw)
    if (isoMatch != null) return isoMatch.value
    return raw.take(24)
}
