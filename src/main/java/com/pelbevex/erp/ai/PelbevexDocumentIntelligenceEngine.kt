/*
 * Turns up to six user attachments into plain text on the device and wraps the results in a
 * DocumentAnalysisBundle. extract picks a handler for each attachment from its MIME type and file
 * name. Text files are decoded, and HTML is also stripped of tags. DOCX and XLSX files are opened
 * as ZIP archives and their XML parts read with a pull parser. Images and the first PDF pages are
 * written to temporary files in the cache directory and passed to PurchaseInvoiceOcrEngine. Every
 * path caps the bytes it reads and the characters it returns, and reports warnings, counts and OCR
 * confidence alongside the text.
 */
package com.pelbevex.erp.ai

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import com.pelbevex.erp.feature.purchases.PurchaseInvoiceOcrEngine
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.charset.Charset
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Holds only the Context; each call reads attachments through its ContentResolver and writes
 * temporary files to its cache directory, so nothing is kept between calls.
 */
class PelbevexDocumentIntelligenceEngine(private val context: Context) {
    private val resolver: ContentResolver get() = context.contentResolver

    /**
     * Runs on the IO dispatcher and handles attachments one after another. Inputs beyond
     * MAX_ATTACHMENTS are dropped without a warning, and each extraction's index is its position
     * in the input list. Exceptions from the ZIP, stream or OCR helpers are not caught, so one
     * unreadable attachment ends the whole call without a bundle.
     */
    suspend fun extract(inputs: List<DocumentAttachmentInput>): DocumentAnalysisBundle = withContext(Dispatchers.IO) {
        val extractions = inputs.take(MAX_ATTACHMENTS).mapIndexed { index, input -> extractOne(index, input) }
        DocumentAnalysisBundle(extractions, emptyList())
    }

    internal suspend fun extractOne(index: Int, input: DocumentAttachmentInput): DocumentExtraction {
        val kind = detectKind(input)
        return when (kind) {
            DocumentKind.TEXT -> extractText(index, input)
            DocumentKind.WORD -> extractDocx(index, input)
            DocumentKind.EXCEL -> extractXlsx(index, input)
            DocumentKind.PDF -> extractPdf(index, input)
            DocumentKind.IMAGE -> extractImage(index, input)
            // Unsupported types are not read at all: the result has empty text,
            // requiresCloudFallback set and a warning that lists the supported formats.
            DocumentKind.UNKNOWN -> DocumentExtraction(
                index, input.name, input.mimeType, kind, "",
                unsupported = true,
                warnings = listOf("هذا النوع غير مدعوم حاليًا للتحليل المحلي. استخدم PDF أو DOCX أو XLSX أو TXT/CSV/JSON/XML/Markdown أو صورة واضحة.")
            )
        }
    }

    internal fun detectKind(input: DocumentAttachmentInput): DocumentKind {
        val lowerName = input.name.lowercase(Locale.ROOT)
        val mime = input.mimeType.lowercase(Locale.ROOT)
        return when {
            mime.startsWith("image/") || lowerName.endsWith(".png") || lowerName.endsWith(".jpg") || lowerName.endsWith(".jpeg") || lowerName.endsWith(".webp") -> DocumentKind.IMAGE
            mime == "application/pdf" || lowerName.endsWith(".pdf") -> DocumentKind.PDF
            mime.contains("wordprocessingml") || lowerName.endsWith(".docx") -> DocumentKind.WORD
            mime.contains("spreadsheetml") || lowerName.endsWith(".xlsx") -> DocumentKind.EXCEL
            mime.startsWith("text/") || lowerName.endsWith(".txt") || lowerName.endsWith(".csv") || lowerName.endsWith(".tsv") || lowerName.endsWith(".json") || lowerName.endsWith(".xml") || lowerName.endsWith(".md") || lowerName.endsWith(".log") || lowerName.endsWith(".html") || lowerName.endsWith(".htm") || lowerName.endsWith(".yaml") || lowerName.endsWith(".yml") -> DocumentKind.TEXT
            else -> DocumentKind.UNKNOWN
        }
    }

    private fun extractText(index: Int, input: DocumentAttachmentInput): DocumentExtraction {
        // The read stops once the next buffer would pass MAX_RAW_TEXT_BYTES, so larger files are
        // cut short rather than rejected.
        val bytes = readUriBytes(input.uri, MAX_RAW_TEXT_BYTES)
        val raw = decodeText(bytes)
        // HTML is detected by file name only, so an HTML MIME type on a file without .html or .htm
        // keeps its markup. Scripts and styles are removed before the generic tag pass so their
        // bodies do not survive as text. Then runs of spaces and tabs collapse, and three or more
        // newlines shrink to one blank line.
        val text = if (input.name.lowercase(Locale.ROOT).endsWith(".html") || input.name.lowercase(Locale.ROOT).endsWith(".htm")) {
            raw.replace(Regex("(?is)<script.*?</script>"), " ")
                .replace(Regex("(?is)<style.*?</style>"), " ")
                .replace(Regex("(?s)<[^>]+>"), " ")
                .replace(Regex("[ \\t]+"), " ")
                .replace(Regex("\\n{3,}"), "\n\n")
                .trim()
        } else raw.trim()
        // The kind is recorded as TEXT even for HTML, and the output is capped at
        // MAX_TEXT_PER_FILE characters.
        return DocumentExtraction(index, input.name, input.mimeType, DocumentKind.TEXT, text.take(MAX_TEXT_PER_FILE))
    }

    private fun extractDocx(index: Int, input: DocumentAttachmentInput): DocumentExtraction {
        // Only the main body part is read; headers, footers and every other part of the archive
        // are skipped.
        val entries = readZipEntries(input.uri, setOf("word/document.xml"))
        // A missing body part yields an empty WORD result with a warning instead of an exception.
        val xml = entries["word/document.xml"] ?: return DocumentExtraction(index, input.name, input.mimeType, DocumentKind.WORD, "", warnings = listOf("ملف DOCX لا يحتوي document.xml صالحًا."))
        val text = parseDocxXml(xml).trim()
        return DocumentExtraction(
            index = index,
            name = input.name,
            mimeType = input.mimeType,
            kind = DocumentKind.WORD,
            text = text.take(MAX_TEXT_PER_FILE),
            warnings = if (text.isBlank()) listOf("لم أجد نصًا قابلًا للقراءة داخل DOCX؛ قد يكون المحتوى صورًا فقط.") else emptyList()
        )
    }

    private fun extractXlsx(index: Int, input: DocumentAttachmentInput): DocumentExtraction {
        // One pass over the archive reads the shared string table, the workbook, its relationships
        // and every part named xl/worksheets/sheet*.xml.
        val entries = readZipEntries(input.uri) { name ->
            name == "xl/sharedStrings.xml" || name == "xl/workbook.xml" || name == "xl/_rels/workbook.xml.rels" || (name.startsWith("xl/worksheets/sheet") && name.endsWith(".xml"))
        }
        // Each optional part falls back to an empty list or map. A workbook without shared strings
        // or relationships still yields its sheets through the discovery step.
        val shared = entries["xl/sharedStrings.xml"]?.let(::parseSharedStrings).orEmpty()
        val workbookSheets = entries["xl/workbook.xml"]?.let(::parseWorkbookSheets).orEmpty()
        val workbookRels = entries["xl/_rels/workbook.xml.rels"]?.let(::parseWorkbookRelationships).orEmpty()
        // Sorting by the number in the file name puts sheet2.xml before sheet10.xml.
        val discoveredSheetEntries = entries.keys
            .filter { it.startsWith("xl/worksheets/sheet") && it.endsWith(".xml") }
            .sortedBy { name -> sheetNumber(name) }

        // Sheets in workbook order first, then any worksheet parts the workbook does not reference.
        val orderedSheetEntries = workbookSheets.mapNotNull { ref ->
            val target = workbookRels[ref.relationshipId] ?: return@mapNotNull null
            val normalized = normalizeWorkbookTarget(target)
            if (entries.containsKey(normalized)) normalized to ref.name else null
        }

        // Parts the workbook does not reference get an empty name and are labelled by position
        // later. distinctBy guards against a part that two workbook entries point to, and the cap
        // keeps the first MAX_XLSX_SHEETS entries after ordering.
        val resolvedEntries = (orderedSheetEntries + discoveredSheetEntries.filter { discovered ->
            orderedSheetEntries.none { it.first == discovered }
        }.map { it to "" })
            .distinctBy { it.first }
            .take(MAX_XLSX_SHEETS)

        val entryNames = resolvedEntries.map { it.first }

        val sheetText = buildString {
            resolvedEntries.forEachIndexed { i, (entry, sheetName) ->
                val label = sheetName.ifBlank { "ورقة ${i + 1}" }
                appendLine("### $label")
                // getValue cannot fail here, because every resolved entry was either checked with
                // containsKey or taken from the map's own keys. Each sheet's text is headed by its
                // name or by a numbered fallback label.
                appendLine(parseWorksheet(entries.getValue(entry), shared).take(MAX_XLSX_TEXT_PER_SHEET))
                appendLine()
            }
        }.trim()
        val warnings = mutableListOf<String>()
        if (entryNames.isEmpty()) warnings += "لم أجد أوراق عمل قابلة للقراءة في XLSX."
        // This compares the number of discovered worksheet parts, not the resolved ones, with the
        // sheet cap.
        if (discoveredSheetEntries.size > MAX_XLSX_SHEETS) warnings += "تمت قراءة أول $MAX_XLSX_SHEETS أوراق فقط لحماية الأداء."
        // sheetCount is the number of sheets actually written into the text.
        return DocumentExtraction(index, input.name, input.mimeType, DocumentKind.EXCEL, sheetText.take(MAX_TEXT_PER_FILE), sheetCount = entryNames.size, warnings = warnings)
    }

    private suspend fun extractImage(index: Int, input: DocumentAttachmentInput): DocumentExtraction {
        // The OCR engine takes a File, so the image is first copied to the cache directory,
        // keeping the original extension when the name has one.
        val file = copyUriToTempFile(input.uri, suffixFor(input.name, ".img"))
        return try {
            val ocr = PurchaseInvoiceOcrEngine.recognize(context, file)
            DocumentExtraction(
                index = index,
                name = input.name,
                mimeType = input.mimeType,
                kind = DocumentKind.IMAGE,
                text = ocr.text.take(MAX_TEXT_PER_FILE),
                confidence = ocr.confidence,
                warnings = if (ocr.confidence < 55) listOf("ثقة OCR منخفضة نسبيًا؛ راجع الأسماء والأرقام قبل الاعتماد.") else emptyList()
            )
        } finally {
            // Runs even when OCR throws, so no temporary copy is left behind.
            file.delete()
        }
    }

    private suspend fun extractPdf(index: Int, input: DocumentAttachmentInput): DocumentExtraction {
        // A null descriptor returns an empty PDF result with a warning; exceptions from
        // PdfRenderer itself are not caught.
        val descriptor = resolver.openFileDescriptor(input.uri, "r") ?: return DocumentExtraction(index, input.name, input.mimeType, DocumentKind.PDF, "", warnings = listOf("تعذر فتح PDF."))
        descriptor.use { pfd ->
            PdfRenderer(pfd).use { renderer ->
                val pageCount = renderer.pageCount
                val textParts = mutableListOf<String>()
                val confidences = mutableListOf<Int>()
                val warnings = mutableListOf<String>()
                // Only the first MAX_PDF_PAGES pages are rendered and recognised, but pageCount in
                // the result still reports the whole document.
                for (pageIndex in 0 until minOf(pageCount, MAX_PDF_PAGES)) {
                    renderer.openPage(pageIndex).use { page ->
                        // Scale so the longest edge stays within the render limit, never above 1.65x.
                        val largest = maxOf(page.width, page.height).coerceAtLeast(1)
                        // For a 612 by 792 page, 1800 / 792 is about 2.27, so the 1.65 cap applies
                        // and the bitmap is 1009 by 1306. For a 2000 by 3000 page the scale is
                        // 0.6, giving 1200 by 1800.
                        val scale = minOf(1.65f, MAX_PDF_RENDER_EDGE.toFloat() / largest.toFloat())
                        val targetWidth = (page.width * scale).toInt().coerceAtLeast(1)
                        val targetHeight = (page.height * scale).toInt().coerceAtLeast(1)
                        val bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
                        // Each page gets its own temporary PNG, named by attachment index and page
                        // index, because the OCR engine reads from a file.
                        val tempImage = File.createTempFile("pelbevex_doc_pdf_${index}_${pageIndex}_", ".png", context.cacheDir)
                        try {
                            // With null clip and transform, the whole page is drawn scaled to fill
                            // the bitmap.
                            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                            tempImage.outputStream().use { output -> bitmap.compress(Bitmap.CompressFormat.PNG, 92, output) }
                            val ocr = PurchaseInvoiceOcrEngine.recognize(context, tempImage)
                            // A page whose OCR text is blank adds neither text nor a confidence,
                            // so it does not pull the average down.
                            if (ocr.text.isNotBlank()) {
                                textParts += "[صفحة ${pageIndex + 1}]\n${ocr.text.trim()}"
                                confidences += ocr.confidence
                            }
                        } finally {
                            // Freed in finally, so a failing page neither holds a full-size bitmap
                            // nor leaves its PNG in the cache.
                            bitmap.recycle()
                            tempImage.delete()
                        }
                    }
                }
                if (pageCount > MAX_PDF_PAGES) warnings += "تم تحليل أول $MAX_PDF_PAGES صفحات من أصل $pageCount لحماية أداء الهاتف."
                // The confidence is the average over pages that produced text, truncated: 80 and
                // 45 give 62.5, stored as 62, which does not trigger the warning below.
                val confidence = confidences.takeIf { it.isNotEmpty() }?.average()?.toInt()
                if (confidence != null && confidence < 55) warnings += "ثقة OCR في PDF منخفضة نسبيًا؛ راجع الأرقام والبنود المهمة يدويًا."
                if (textParts.isEmpty()) warnings += "لم أتمكن من استخراج نص موثوق من صفحات PDF المقروءة."
                return DocumentExtraction(
                    index = index,
                    name = input.name,
                    mimeType = input.mimeType,
                    kind = DocumentKind.PDF,
                    text = textParts.joinToString("\n\n").take(MAX_TEXT_PER_FILE),
                    confidence = confidence,
                    pageCount = pageCount,
                    warnings = warnings
                )
            }
        }
    }

    /**
     * Walks the XML once and appends the text of every element named t. The end of each p element
     * adds a newline and the end of each tc adds a tab, so paragraphs become lines and table cells
     * become tab-separated. The final replacements drop spaces or tabs before a newline and
     * squeeze three or more newlines to two.
     */
    private fun parseDocxXml(bytes: ByteArray): String {
        val parser = newParser(bytes)
        val out = StringBuilder()
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> if (parser.name.substringAfterLast(':') == "t") out.append(parser.nextText().ifEmpty { "" })
                XmlPullParser.END_TAG -> when (parser.name.substringAfterLast(':')) {
                    "p" -> out.append('\n')
                    "tc" -> out.append('\t')
                }
            }
            event = parser.next()
        }
        return out.toString().replace(Regex("[ \\t]+\\n"), "\n").replace(Regex("\\n{3,}"), "\n\n")
    }

    /**
     * Builds the shared string table in document order, so list position i matches the index that
     * cells of type s store. All t elements inside one si are concatenated, which joins rich-text
     * runs. An si with no text still adds an empty string, which keeps later indices aligned.
     */
    private fun parseSharedStrings(bytes: ByteArray): List<String> {
        val parser = newParser(bytes)
        val items = mutableListOf<String>()
        var current: StringBuilder? = null
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> when (parser.name) {
                    "si" -> current = StringBuilder()
                    "t" -> current?.append(parser.nextText())
                }
                XmlPullParser.END_TAG -> if (parser.name == "si") {
                    items += current?.toString().orEmpty()
                    current = null
                }
            }
            event = parser.next()
        }
        return items
    }

    /**
     * Collects sheet entries in workbook order with their display names. The relationship id is
     * looked up by the relationships namespace first and by the literal attribute name r:id
     * second. If both are missing it becomes an empty string, which matches no relationship.
     */
    private fun parseWorkbookSheets(bytes: ByteArray): List<WorkbookSheetRef> {
        val parser = newParser(bytes)
        val refs = mutableListOf<WorkbookSheetRef>()
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && parser.name == "sheet") {
                refs += WorkbookSheetRef(
                    name = parser.getAttributeValue(null, "name").orEmpty(),
                    relationshipId = parser.getAttributeValue("http://schemas.openxmlformats.org/officeDocument/2006/relationships", "id")
                        ?: parser.getAttributeValue(null, "r:id").orEmpty()
                )
            }
            event = parser.next()
        }
        return refs
    }

    /**
     * Maps each relationship Id to its Target and skips entries where either is blank; a repeated
     * Id keeps the last Target.
     */
    private fun parseWorkbookRelationships(bytes: ByteArray): Map<String, String> {
        val parser = newParser(bytes)
        val relationships = linkedMapOf<String, String>()
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && parser.name == "Relationship") {
                val id = parser.getAttributeValue(null, "Id").orEmpty()
                val target = parser.getAttributeValue(null, "Target").orEmpty()
                if (id.isNotBlank() && target.isNotBlank()) relationships[id] = target
            }
            event = parser.next()
        }
        return relationships
    }

    /**
     * Turns a relationship target into the archive entry name used as a map key. Backslashes
     * become slashes, a leading slash and any leading ../ segments are removed, and xl/ is
     * prefixed when absent. For example, worksheets/sheet1.xml and /xl/worksheets/sheet1.xml both
     * become xl/worksheets/sheet1.xml.
     */
    private fun normalizeWorkbookTarget(target: String): String {
        val cleaned = target.replace('\\', '/').removePrefix("/")
        val withoutParent = cleaned.replace(Regex("^(\\.\\./)+"), "")
        return if (withoutParent.startsWith("xl/")) withoutParent else "xl/$withoutParent"
    }

    /**
     * Flattens a worksheet into one line per row of tab-separated ref=value pairs, such as
     * A1=Total then B1=42, and skips empty cells. Cell state is reset at each c start tag and
     * resolved when that element ends.
     */
    private fun parseWorksheet(bytes: ByteArray, sharedStrings: List<String>): String {
        val parser = newParser(bytes)
        val out = StringBuilder()
        var event = parser.eventType
        var cellType: String? = null
        var cellRef: String? = null
        var cellValue: String? = null
        var inlineText: String? = null
        var currentRowRef: String? = null
        val rowValues = mutableListOf<Pair<String, String>>()
        // Appends the buffered row only when it fits within MAX_XLSX_TEXT_PER_SHEET including its
        // newline. A row that does not fit is discarded, but later shorter rows can still be
        // written. A cell with an empty reference is shown as ?.
        fun flushRow() {
            if (rowValues.isNotEmpty()) {
                val row = rowValues.joinToString("\t") { (ref, value) -> "${ref.ifBlank { "?" }}=$value" }
                if (out.length + row.length + 1 <= MAX_XLSX_TEXT_PER_SHEET) out.appendLine(row)
                rowValues.clear()
            }
        }
        // Parsing stops once the output reaches the per-sheet cap, and the final flushRow writes
        // any row still buffered.
        while (event != XmlPullParser.END_DOCUMENT && out.length < MAX_XLSX_TEXT_PER_SHEET) {
            when (event) {
                // A row start flushes leftover cells. A cell without its own r attribute borrows
                // the row's r, so it is shown by row number only. Inline text is kept only for
                // cells whose type is inlineStr.
                XmlPullParser.START_TAG -> when (parser.name) {
                    "row" -> { flushRow(); currentRowRef = parser.getAttributeValue(null, "r") }
                    "c" -> { cellType = parser.getAttributeValue(null, "t"); cellRef = parser.getAttributeValue(null, "r") ?: currentRowRef.orEmpty(); cellValue = null; inlineText = null }
                    "v" -> cellValue = parser.nextText()
                    "t" -> if (parser.name == "t" && cellType == "inlineStr") inlineText = parser.nextText()
                }
                XmlPullParser.END_TAG -> if (parser.name == "c") {
                    val raw = inlineText ?: cellValue.orEmpty()
                    // Inline text wins over a v value when both are present. For type s the raw
                    // value is an index into the shared strings, and a non-numeric or out-of-range
                    // index resolves to empty, so the cell is skipped.
                    val resolved = if (cellType == "s") raw.toIntOrNull()?.let { sharedStrings.getOrNull(it) }.orEmpty() else raw
                    // Boolean cells store 1 or 0 and are shown as TRUE or FALSE; every other type,
                    // numbers included, passes through as stored.
                    val normalized = when (cellType) {
                        "b" -> when (resolved) { "1" -> "TRUE"; "0" -> "FALSE"; else -> resolved }
                        else -> resolved
                    }.trim()
                    if (normalized.isNotEmpty()) rowValues += cellRef.orEmpty() to normalized
                } else if (parser.name == "row") flushRow()
            }
            event = parser.next()
        }
        flushRow()
        return out.toString().trim()
    }

    /**
     * Creates a fresh parser on each call and always decodes the bytes as UTF-8.
     */
    private fun newParser(bytes: ByteArray): XmlPullParser = XmlPullParserFactory.newInstance().newPullParser().apply {
        setInput(ByteArrayInputStream(bytes), "UTF-8")
    }

    /**
     * Streams the archive once and keeps only entries whose name is in exactNames or accepted by
     * predicate; with neither given, nothing is kept. Each entry is limited to MAX_ZIP_ENTRY_BYTES
     * and the sum of kept entries to MAX_ZIP_TOTAL_BYTES, and passing either limit throws instead
     * of truncating. A later entry with a repeated name replaces the earlier one.
     */
    private fun readZipEntries(uri: Uri, exactNames: Set<String>? = null, predicate: ((String) -> Boolean)? = null): Map<String, ByteArray> {
        val result = linkedMapOf<String, ByteArray>()
        val input = resolver.openInputStream(uri) ?: throw IllegalStateException("تعذر فتح المستند.")
        var totalRead = 0
        input.use { stream ->
            ZipInputStream(stream.buffered()).use { zip ->
                var entry: ZipEntry? = zip.nextEntry
                while (entry != null) {
                    val name = entry.name
                    val shouldRead = !entry.isDirectory && (exactNames?.contains(name) == true || predicate?.invoke(name) == true)
                    if (shouldRead) {
                        val bytes = readCurrentZipEntry(zip, MAX_ZIP_ENTRY_BYTES)
                        totalRead += bytes.size
                        if (totalRead > MAX_ZIP_TOTAL_BYTES) throw IllegalStateException("المستند كبير جدًا للتحليل المحلي الآمن على الهاتف.")
                        result[name] = bytes
                    }
                    zip.closeEntry()
                    entry = zip.nextEntry
                }
            }
        }
        return result
    }

    /**
     * Reads the current entry until the stream reports its end, throwing as soon as the running
     * total passes maxBytes, so an oversized part is never fully buffered.
     */
    private fun readCurrentZipEntry(zip: ZipInputStream, maxBytes: Int): ByteArray {
        val buffer = ByteArray(16384)
        var total = 0
        val out = ByteArrayOutputStream()
        while (true) {
            val read = zip.read(buffer)
            if (read <= 0) break
            total += read
            if (total > maxBytes) throw IllegalStateException("جزء داخل المستند أكبر من الحد الآمن للتحليل.")
            out.write(buffer, 0, read)
        }
        return out.toByteArray()
    }

    /**
     * Unlike the ZIP reader, this truncates without signalling. It stops before the first chunk
     * that would take the total past maxBytes, so the result can end short of the limit.
     */
    private fun readUriBytes(uri: Uri, maxBytes: Int): ByteArray {
        val input = resolver.openInputStream(uri) ?: throw IllegalStateException("تعذر فتح المرفق.")
        return input.use { stream ->
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(16384)
            var total = 0
            while (true) {
                val read = stream.read(buffer)
                if (read <= 0 || total + read > maxBytes) break
                total += read
                out.write(buffer, 0, read)
            }
            out.toByteArray()
        }
    }

    // Falls back to Windows-1256 when at least 1% of the UTF-8 decoded characters are replacement characters.
    private fun decodeText(bytes: ByteArray): String {
        // Empty input returns early, before the replacement-character ratio is computed.
        if (bytes.isEmpty()) return ""
        val utf8 = String(bytes, Charsets.UTF_8)
        val badCount = utf8.count { it == '\uFFFD' }
        // Ten replacement characters in 1,000 decoded characters give exactly 0.01, which is not
        // below the threshold, so windows-1256 is tried; nine would keep UTF-8. If that charset is
        // unavailable, the UTF-8 text is returned.
        if (badCount.toDouble() / utf8.length.coerceAtLeast(1).toDouble() < 0.01) return utf8
        return runCatching { String(bytes, Charset.forName("windows-1256")) }.getOrDefault(utf8)
    }

    /**
     * Copies the whole attachment with no size cap, using a buffer sixteen times the default size.
     */
    private fun copyUriToTempFile(uri: Uri, suffix: String): File {
        val file = File.createTempFile("pelbevex_document_", suffix, context.cacheDir)
        try {
            val input = resolver.openInputStream(uri) ?: throw IllegalStateException("تعذر فتح المرفق.")
            input.use { stream -> file.outputStream().use { output -> stream.copyTo(output, DEFAULT_BUFFER_SIZE * 16) } }
        } catch (e: Throwable) {
            file.delete()
            throw e
        }
        return file
    }

    /**
     * Keeps the extension with its dot, cut to 12 characters, or uses the fallback when the name
     * has no dot or ends in one. For example, photo.JPEG gives .JPEG, while file. and noext give
     * .img.
     */
    private fun suffixFor(name: String, fallback: String): String {
        val dot = name.lastIndexOf('.')
        val suffix = if (dot >= 0 && dot < name.lastIndex) name.substring(dot).take(12) else fallback
        return if (suffix.startsWith('.')) suffix else ".$suffix"
    }

    /**
     * Matching ignores case, so Sheet3.xml also yields 3; names without such a number get
     * Int.MAX_VALUE and sort last.
     */
    private fun sheetNumber(name: String): Int = Regex("sheet(\\d+)\\.xml", RegexOption.IGNORE_CASE).find(name)?.groupValues?.getOrNull(1)?.toIntOrNull() ?: Int.MAX_VALUE

    /**
     * Pairs a sheet's display name with the relationship id that points to its worksheet part.
     */
    private data class WorkbookSheetRef(val name: String, val relationshipId: String)

    /**
     * Byte limits bound raw input and ZIP parts; character limits bound the returned text per file
     * and per sheet.
     */
    companion object {
        private const val MAX_ATTACHMENTS = 6
        private const val MAX_RAW_TEXT_BYTES = 512 * 1024
        private const val MAX_TEXT_PER_FILE = 18_000
        private const val MAX_ZIP_ENTRY_BYTES = 8 * 1024 * 1024
        private const val MAX_ZIP_TOTAL_BYTES = 24 * 1024 * 1024
        private const val MAX_XLSX_SHEETS = 6
        private const val MAX_XLSX_TEXT_PER_SHEET = 8_000
        private const val MAX_PDF_PAGES = 4
        private const val MAX_PDF_RENDER_EDGE = 1_800
    }
}
