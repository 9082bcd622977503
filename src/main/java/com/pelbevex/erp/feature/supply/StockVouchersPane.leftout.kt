// Left out of StockVouchersPane.kt (p9c-ops): uncalled or repeated versions written against declarations and a voucher shape absent from the tree; kept verbatim, commented out. Not compiled.

// ---- uncalled second StockVouchersPane(kind, filters, ...): its copyAsDraft writes postedBy/deletedAt/qtyRemaining/reversesVoucher/amountSar, which StockVoucher does not have; its save/post/opposite steps stand in saveEditing/postEditing/nextNoEditing
/*
/*
 * Keeps a stock voucher pane's local state: a notice, the draft being edited, the open voucher
 * number and the chip filter. Every action clears the open number. Save and post pass the voucher
 * to the caller's callbacks and then drop the draft.
 */
@Composable
private fun StockVouchersPane(
    kind: String,
    filters: List<String>,
    nextNo: () -> String,
    nextNoFor: (kind: String) -> String,
    userName: String,
    onSave: (StockVoucher) -> Unit,
    onPost: (StockVoucher) -> Unit,
) {
    var paneNotice by remember { mutableStateOf<String?>(null) }
    var draft by remember { mutableStateOf<StockVoucher?>(null) }
    var openNo by remember { mutableStateOf<String?>(null) }
    var filter by remember { mutableStateOf("حركة") }
    fun saveResult(it: StockVoucher) {
        onSave(it); draft = null; openNo = null
        // A notice is shown only when the voucher's kind differs from this pane's kind, so the
        // user learns which page lists it.
        paneNotice = if (it.kind != kind) "حُفظ ${it.title} ${it.voucherNo} — تجده في صفحة «${it.title}»." else null
    }
    fun postResult(it: StockVoucher) {
        onPost(it); draft = null; openNo = null
        paneNotice = if (it.kind != kind) "رُحّل ${it.title} ${it.voucherNo} — تجده في صفحة «${it.title}»." else null
    }
    // يفتح مسودة معاكسة للسند برقم جديد من نوعها.
    fun resetOpenNo(cur: StockVoucher) {
        openNo = null
        // The first oppositeVoucher call uses an empty number just to learn the opposite kind, so
        // nextNoFor numbers the draft in that kind's sequence.
        draft = oppositeVoucher(cur, nextNoFor(oppositeVoucher(cur, "", userName).kind), userName)
    }
    fun copyAsDraft(open: StockVoucher) {
        openNo = null
        // The copy starts unposted and undeleted with a zero amount, and every line's qtyRemaining
        // is set to -1.0.
        draft = open.copy(
            voucherNo = nextNo(), date = Instant.now().toString(), postedAt = "", status = "مسودة",
            postedBy = userName, deletedAt = "", deletedBy = "", lines = open.lines.map { l -> l.copy(qtyRemaining = -1.0) },
            reversesVoucher = open.voucherNo, reversedByVoucher = "", amountSar = 0.0,
        )
    }
    fun oppositeDraft(open: StockVoucher) {
        openNo = null
        draft = oppositeVoucher(open, nextNoFor(oppositeVoucher(open, "", userName).kind), userName)
    }
    // شريط فلاتر الصفحة
    @Composable
    fun filterChips() {
        val cur = filter
        // Picking a chip replaces filter, and the pane recomposes.
        PurchaseChips(filters, cur, { filter = it })
    }
}
*/

// ---- VoucherView's first body (Dialog with line table, receive/bill/convert/reverse dialogs): written on a voucher shape (branch, fromWarehouse, via, note, totalQty, convertRatio) and a kit (Ink, InkSoft, Hairline, Crimson, CairoFontFamily, ErpField, ErpFieldBox, ErpShapes, ErpChip, ReadBanner, LocalCompact, vPack/vCrt/vPlt) that stand nowhere; VoucherView now shows the file's voucherViewContent + BillButton/ReverseButton/convertHandler pieces, which meet StockVoucher
/*
    // Turning off the platform default width lets the dialog fill the screen, and
    // safeDrawingPadding keeps the content clear of system bars and cutouts.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            Modifier.fillMaxSize().background(Hairline).safeDrawingPadding()
        ) {
            Surface(color = Surface) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onClose) { Icon(Icons.Filled.Close, null, tint = Ink) }
                    Text(
                        "${v.kind} • ${v.voucherNo}", fontFamily = CairoFontFamily, fontSize = 16.sp,
                        fontWeight = FontWeight.Bold, color = Ink, modifier = Modifier.weight(1f),
                        maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                    // On compact layouts the status chip is dropped to leave room for the title.
                    if (!LocalCompact.current) ErpChip(v.status)
                    // Non-managers still get the menu for Receipt and Issue because copy and
                    // opposite need no rights. A non-manager viewing a Transfer gets no menu
                    // button, since neither of those items applies to transfers.
                    if (canManage || v.kind == "Receipt" || v.kind == "Issue") {
                        Box {
                            IconButton(onClick = { menuOpen.value = true }) { Icon(Icons.Filled.MoreVert, null, tint = Ink) }
                            DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                                if (v.kind != "Transfer") DropdownMenuItem(
                                    text = { Text("نسخ السند (جديد)", fontFamily = CairoFontFamily) },
                                    leadingIcon = { Icon(Icons.Filled.ContentCopy, null, tint = Ink) },
                                    onClick = { menuOpen.value = false; onCopy() })
                                // The label names the opposite direction: a Receipt offers an
                                // issue and an Issue offers a receipt, and onOpposite decides what
                                // is actually created.
                                if (v.kind == "Receipt" || v.kind == "Issue") DropdownMenuItem(
                                    text = { Text(if (v.kind == "Receipt") "إنشاء صرف عكسي" else "إنشاء إذن إضافة عكسي", fontFamily = CairoFontFamily) },
                                    leadingIcon = { Icon(Icons.Filled.SwapHoriz, null, tint = Ink) },
                                    onClick = { menuOpen.value = false; onOpposite() })
                                // An Issue converts to a sales invoice and any other convertible
                                // kind to a purchase invoice; the click only opens
                                // VoucherConvertDialog.
                                if (convertible) DropdownMenuItem(
                                    text = { Text(if (v.kind == "Issue") "تحويل إلى فاتورة مبيعات" else "تحويل إلى فاتورة مشتريات", fontFamily = CairoFontFamily) },
                                    leadingIcon = { Icon(Icons.Filled.Receipt, null, tint = Ink) },
                                    onClick = { menuOpen.value = false; converting.value = true })
                                if (canManage) {
                                    // Receiving is offered only for transfers still in transit,
                                    // and it opens the per-product quantity dialog.
                                    if (v.kind == "Transfer" && v.status == "في الطريق") DropdownMenuItem(
                                        text = { Text("استلام / تأكيد الوصول", fontFamily = CairoFontFamily) },
                                        leadingIcon = { Icon(Icons.Filled.MoveToInbox, null, tint = Ink) },
                                        onClick = { menuOpen.value = false; receiving.value = true })
                                    if (billable) DropdownMenuItem(
                                        text = { Text("إصدار فاتورة من السند", fontFamily = CairoFontFamily) },
                                        leadingIcon = { Icon(Icons.Filled.Receipt, null, tint = Ink) },
                                        onClick = { menuOpen.value = false; billing.value = true })
                                    // Reversal is limited to posted and in-transit vouchers, so a
                                    // completed voucher never shows it, which matches the
                                    // read-only banner below.
                                    if (v.status == "مرحّل" || v.status == "في الطريق") DropdownMenuItem(
                                        text = { Text("عكس السند", color = Crimson, fontFamily = CairoFontFamily) },
                                        leadingIcon = { Icon(Icons.Filled.Undo, null, tint = Crimson) },
                                        onClick = { menuOpen.value = false; reversing.value = true })
                                }
                            }
                        }
                    }
                }
            }
            HorizontalDivider(color = Hairline)
            if (v.status == "مكتمل") ReadBanner(
                "✓ تم الاستلام — هذا السند للقراءة فقط، ولا يمكن تعديله أو عكسه.", CompleteGreenStrong
            )
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    ErpFieldBox("التاريخ: ${v.date}", Modifier.weight(1f))
                    // The location field depends on kind: an Issue shows its branch, a Transfer
                    // shows source and destination warehouses, and any other kind shows the branch
                    // under a warehouse label.
                    when (v.kind) {
                        "Issue" -> ErpFieldBox("الفرع: ${v.branch}", Modifier.weight(1f))
                        "Transfer" -> ErpFieldBox("من: ${v.fromWarehouse} › ${v.toWarehouse}", Modifier.weight(1f))
                        else -> ErpFieldBox("المخزن: ${v.branch}", Modifier.weight(1f))
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The partner is labelled customer for an Issue and supplier for other kinds.
                    // A Transfer has no partner box, so the via box takes the whole row.
                    if (v.kind == "Issue") ErpFieldBox("العميل: ${v.partner}", Modifier.weight(1f))
                    else if (v.kind != "Transfer") ErpFieldBox("المورد: ${v.partner}", Modifier.weight(1f))
                    ErpFieldBox("عبر: ${v.via}", Modifier.weight(1f))
                }
                // The billed amount is appended only when positive, so an invoice number with a
                // zero amount shows alone.
                if (v.billedInvoiceNo.isNotBlank()) ErpFieldBox(
                    "مفوتر في فاتورة: ${v.billedInvoiceNo}" +
                        if (v.billedAmount > 0) " (${vNum(v.billedAmount)} ر.س)" else "",
                    Modifier.fillMaxWidth()
                )
                // The ratio is stored as a fraction and shown as a truncated percent: 0.755
                // becomes 75.
                if (v.convertedTo.isNotBlank()) ErpFieldBox(
                    "محوّل إلى: ${v.convertedTo}" +
                        if (v.convertRatio > 0) " بنسبة ${(v.convertRatio * 100).toInt()}٪" else "",
                    Modifier.fillMaxWidth()
                )
                if (v.note.isNotBlank()) ErpFieldBox("البيان: ${v.note}", Modifier.fillMaxWidth())
                Row(
                    Modifier.fillMaxWidth().background(TableHeaderOnCard, ErpShapes.small).border(1.5.dp, Hairline, ErpShapes.small)
                        .padding(horizontal = 6.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Each header's weight is read by index from a parallel list that must match
                    // the weights used in the data rows. A header added without a weight throws
                    // IndexOutOfBoundsException.
                    listOf("#", "الكود", "البيان", "الكمية", "عبوة/كرتون", "طبلية") .forEachIndexed { idx, h ->
                        Text(h, fontFamily = CairoFontFamily, fontSize = 11.sp, fontWeight = FontWeight.Bold, color = Ink, textAlign = TextAlign.Center,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(listOf(0.5f, 1.1f, 2.0f, 1.1f, 1.4f, 1.1f)[idx]))
                    }
                }
                Column(Modifier.clip(ErpShapes.small).border(1.5.dp, Hairline, ErpShapes.small)) {
                    v.lines.forEachIndexed { i, l ->
                        val pack = vPack(l.productCode, l.unit)
                        // Even-indexed rows use Surface and odd-indexed rows use RowAlt, giving
                        // alternating stripes.
                        Row(Modifier.fillMaxWidth().background(if (i % 2 == 0) Surface else RowAlt).padding(horizontal = 6.dp, vertical = 9.dp),
                            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text("${i + 1}", fontFamily = CairoFontFamily, fontSize = 13.sp, color = InkSoft, textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(0.5f))
                            Text(l.productCode, fontFamily = CairoFontFamily, fontSize = 13.sp, color = InkSoft, textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1.1f))
                            Text(l.productName, fontFamily = CairoFontFamily, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = Ink, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(2.0f))
                            Text("${vNum(l.quantity)} ${l.unit}", fontFamily = CairoFontFamily, fontSize = 13.sp, color = AccentOn, textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1.1f))
                            Text(vCrt(l.quantity, pack), fontFamily = CairoFontFamily, fontSize = 13.sp, color = InkSoft, textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1.4f))
                            Text(vPlt(l.quantity, pack), fontFamily = CairoFontFamily, fontSize = 13.sp, color = InkSoft, textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1.1f))
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    ErpFieldBox("الكمية الإجمالية: ${vNum(v.totalQty)}", Modifier.weight(1f))
                    // The value box is hidden on compact layouts and whenever the total is zero or
                    // negative.
                    if (!LocalCompact.current && v.total > 0) ErpFieldBox("القيمة: ${vNum(v.total)} ر.س", Modifier.weight(1f))
                }
                // On confirm, each field is parsed with commas removed, unreadable text counts as
                // 0.0, and non-positive entries are dropped. So {"A":"12","B":"x","C":"0"} sends
                // {"A":12.0}. The dialog flag is cleared before onReceive runs.
                if (receiving.value) {
                    AlertDialog(
                        onDismissRequest = { receiving.value = false },
                        confirmButton = { OutlinedButton(onClick = { receiving.value = false; onReceive(received.mapValues { it.value.replace(",", "").toDoubleOrNull() ?: 0.0 }.filterValues { q -> q > 0.0 }) }) { Text("أكّد الاستلام", fontFamily = CairoFontFamily, color = CompleteGreenStrong) } },
                        dismissButton = { OutlinedButton(onClick = { receiving.value = false }) { Text("إلغاء", fontFamily = CairoFontFamily) } },
                        title = { Text("استلام التحويل", fontFamily = CairoFontFamily, color = Ink, fontWeight = FontWeight.Bold) },
                        text = {
                            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                Text("أدخل الكمية الفعلية المستلمة لكل صنف (يُخصم من «في الطريق» ويُضاف إلى المستلمة ويُسجَّل العجز/الفرق):", fontFamily = CairoFontFamily, fontSize = 12.sp, color = InkSoft)
                                // Each field reads and writes the received map under the line's
                                // product code. The label falls back to the code when the name is
                                // blank.
                                v.lines.forEach { l ->
                                    ErpField(
                                        l.productName.ifBlank { l.productCode }, received[l.productCode] ?: "",
                                        { received[l.productCode] = it }, Modifier.fillMaxWidth(),
                                        capitalization = KeyboardCapitalization.Words, keyboardType = KeyboardType.Decimal, singleLine = true
                                    )
                                }
                            }
                        }
                    )
                }
            }
        }
    }
    // Issues a purchase invoice from the voucher; VAT is derived from the subtotal and rate.
    if (billing.value) {
        // These states live only while billing is true, so closing the sheet discards edits.
        // Reopening it restores an empty date, the voucher total as subtotal and a rate of 15.
        val billedDate = remember { mutableStateOf("") }
        // Locale.US gives a dot decimal point and no grouping whatever the device locale: a total
        // of 1234.5 is prefilled as "1234.50".
        val subtotal = remember { mutableStateOf(String.format(java.util.Locale.US, "%.2f", v.total)) }
        val vatRate = remember { mutableStateOf("15") }
        val paidNow = remember { mutableStateOf("") }
        // Subtotal and VAT are recomputed on every keystroke, and unparsable input counts as zero.
        // For example, a subtotal of 200 at rate 15 gives 30 VAT and a total of 230.
        val sub = vParse(subtotal.value) ?: 0.0
        val vat = sub * ((vParse(vatRate.value) ?: 0.0) / 100.0)
        // onBill receives the subtotal and rate rather than the computed VAT, the trimmed date
        // (empty when left blank, which the label calls automatic) and the paid amount (0.0 when
        // blank).
        ErpSheetDialog(
            onDismiss = { billing.value = false },
            confirmButton = {
                OutlinedButton(onClick = { onBill(billedDate.value.trim(), sub, vParse(vatRate.value) ?: 0.0, vParse(paidNow.value) ?: 0.0); billing.value = false }) {
                    Text("إصدار الفاتورة", fontFamily = CairoFontFamily)
                }
            },
            dismissButton = { OutlinedButton(onClick = { billing.value = false }) { Text("إلغاء", fontFamily = CairoFontFamily) } },
            title = { Text("إصدار فاتورة من سند ${v.voucherNo}", fontFamily = CairoFontFamily, color = Ink, fontWeight = FontWeight.Bold) },
        ) {
            ErpField("تاريخ الفاتورة (تلقائي = الآن)", billedDate.value, { billedDate.value = it }, Modifier.fillMaxWidth())
            ErpField("المجموع قبل الضريبة", subtotal.value, { subtotal.value = it }, Modifier.fillMaxWidth())
            ErpField("نسبة الضريبة %", vatRate.value, { vatRate.value = it }, Modifier.fillMaxWidth())
            // This field only displays the derived VAT; its change handler ignores input, and it
            // is marked read-only.
            ErpField("يضاف: الضريبة (تُحسب تلقائياً)", String.format(java.util.Locale.US, "%.2f", vat), {}, Modifier.fillMaxWidth(), readOnly = true)
            Text("الإجمالي: ${vNum(sub + vat)} ر.س", fontFamily = CairoFontFamily, fontSize = 13.sp, fontWeight = FontWeight.Bold, color = Ink)
            ErpField("مبلغ مُسدَّد الآن (يُنشئ سند سداد)", paidNow.value, { paidNow.value = it }, Modifier.fillMaxWidth(), capitalization = KeyboardCapitalization.Words, keyboardType = KeyboardType.Decimal, singleLine = true)
        }
    }
    // Snapshot is tested again because convertible's null check does not smart-cast here.
    if (converting.value && snapshot != null) {
        // The wrapper forwards to onConvert and then closes the dialog. It is remembered with
        // onConvert as key, so a new callback from the caller replaces the wrapper.
        VoucherConvertDialog(v, snapshot, onDismiss = { converting.value = false }, onConvert = remember(onConvert) { { c, s, n, r -> onConvert(c, s, n, r); converting.value = false } })
    }
    // Confirming clears the flag before calling onReverse, so the dialog is gone even if the
    // reversal changes the voucher being shown.
    if (reversing.value) {
        AlertDialog(
            onDismissRequest = { reversing.value = false },
            confirmButton = { OutlinedButton(onClick = { reversing.value = false; onReverse() }) { Text("عكس السند", fontFamily = CairoFontFamily, color = Crimson) } },
            dismissButton = { OutlinedButton(onClick = { reversing.value = false }) { Text("تراجع", fontFamily = CairoFontFamily) } },
            title = { Text("عكس سند رقم ${v.voucherNo}؟", fontFamily = CairoFontFamily, color = Crimson, fontWeight = FontWeight.Bold) },
            text = { Text("سيُنشأ سند عكسي بنفس الأصناف ويُعدّل المخزون، وتُحذف فاتورة المفوتر منه.", fontFamily = CairoFontFamily, fontSize = 13.sp, color = Ink) }
        )
    }
}
*/

// ---- second VoucherConvertDialog(kind, v, suppliers, customers, ...): repeats the kept VoucherConvertDialog(v, snapshot, ...) on VOUCHER_ISSUE, num, vFmt, displayName, SearchPickerDialog and a line unitPrice that stand nowhere
/*
@Composable
private fun VoucherConvertDialog(
    kind: String,
    v: StockVoucher,
    suppliers: List<Supplier>,
    customers: List<Customer>,
    onDismiss: () -> Unit,
    onConfirm: (Customer?, Supplier?, String, Double) -> Unit,
) {
    // Only the issue kind is treated as a sale. Every other kind is a purchase, which decides
    // which party picker opens and when confirm is enabled.
    val sale = kind == VOUCHER_ISSUE
    // The first entry is the starting payment method. The same list feeds the method picker.
    val methods = remember { listOf("كاش", "شبكة", "أجل", "حوالة") }
    // Both parties are always passed to onConfirm, but only one picker can open for a given kind,
    // so the other party stays null.
    var supplier by remember { mutableStateOf<Supplier?>(null) }
    var customer by remember { mutableStateOf<Customer?>(null) }
    var method by remember { mutableStateOf(methods[0]) }
    var paid by remember { mutableStateOf("") }
    // Each flag shows one SearchPickerDialog. It is set by a button and cleared by that picker's
    // select or dismiss callback.
    var sPick by remember { mutableStateOf(false) }
    var cPick by remember { mutableStateOf(false) }
    var mPick by remember { mutableStateOf(false) }
    // Sums quantity times unit price over all lines, each converted through num first. For
    // example, lines of 3 × 2.5 and 1 × 10 give 17.5. An empty voucher totals 0 and also disables
    // confirm.
    val total = v.lines.sumOf { num(it.quantity) * num(it.unitPrice) }
    val partyLabel = if (sale) "العميل" else "المورد"
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            // A purchase needs a supplier; an empty paid field counts as 0.
            TextButton(
                onClick = { onConfirm(customer, supplier, method, vParse(paid) ?: 0.0) },
                enabled = v.lines.isNotEmpty() && (sale || supplier != null),
            ) { Text("تحويل") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("إلغاء") } },
        title = { Text("تحويل ${if (sale) "إذن صرف" else "إذن استلام"} إلى فاتورة") },
        text = {
            Column(
                Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // A sale opens the customer picker and a purchase opens the supplier picker.
                OutlinedButton(onClick = { if (sale) cPick = true else sPick = true }, modifier = Modifier.fillMaxWidth()) {
                    Text(
                        "$partyLabel: "
                                + (if (sale) customer?.displayName else supplier?.displayName
                            ?: "اختر…"),
                    )
                }
                OutlinedButton(onClick = { mPick = true }, modifier = Modifier.fillMaxWidth()) { Text("الدفع: $method") }
                // The field keeps raw text. It is only parsed with vParse when confirm is pressed.
                OutlinedTextField(
                    value = paid, onValueChange = { paid = it }, singleLine = true,
                    label = { Text("المدفوع الآن (فارغ = الإجمالي)") }, modifier = Modifier.fillMaxWidth(),
                )
                Text("عدد الأصناف: ${v.lines.size}", style = MaterialTheme.typography.bodySmall)
                Text("إجمالي الفاتورة: ${vFmt(total)}", fontWeight = FontWeight.SemiBold)
                Text(
                    if (sale) "سيتم خصم المخزون وإنشاء فاتورة مبيعات مرتبطة." else "سيتم إضافة المخزون وإنشاء فاتورة مشتريات مرتبطة.",
                    style = MaterialTheme.typography.bodySmall, color = Color.Gray,
                )
            }
        },
    )
    // The pickers are drawn after the AlertDialog. Picking stores the value and closes the picker,
    // while dismissing only closes it.
    if (sPick) SearchPickerDialog("المورد", suppliers, { it.displayName }, { supplier = it; sPick = false }, { sPick = false })
    if (cPick) SearchPickerDialog("العميل", customers, { it.displayName }, { customer = it; cPick = false }, { cPick = false })
    if (mPick) SearchPickerDialog("طريقة الدفع", methods, { it }, { method = it; mPick = false }, { mPick = false })
}
*/

// ---- private ImportableDoc: repeat of ImportableDoc (now in this file) with `units` where every caller reads `isSale`
/*
/** وثيقة قابلة للاستيراد: الرقم، التاريخ، الجهة، هل هي مبيعات، الإجمالي، والأسطر (رمز الصنف، الكمية، السعر). */
private data class ImportableDoc(
    val number: String,
    val date: String,
    val party: String,
    val units: Boolean,
    val total: Double,
    val lines: List<Triple<String, Double, Double>>,
)
*/

// ---- second VPill: same signature as the VPill kept above (conflicting overload)
/*
// Small colored pill. An explicit tint wins over danger, which wins over strong.
@Composable
private fun VPill(
    text: String,
    strong: Boolean = false,
    danger: Boolean = false,
    tint: Color? = null,
) {
    // Danger and strong both set still gives errorContainer, because danger is checked first; a
    // non-null tint beats both.
    val bg = when {
        tint != null -> tint
        danger       -> MaterialTheme.colorScheme.errorContainer
        strong       -> MaterialTheme.colorScheme.primary
        else         -> getPurchaseInk().copy(alpha = 0.10f)
    }
    Surface(
        color = bg,
        shape = RoundedCornerShape(999.dp),
    ) {
        // This must keep the same branch order as bg, or a pill could get a text color meant for
        // another background.
        val fg = when {
            tint != null -> Color.White
            danger       -> MaterialTheme.colorScheme.onErrorContainer
            strong       -> MaterialTheme.colorScheme.surface
            else         -> getPurchaseInk()
        }
        // With maxLines = 1 the pill stays one row tall; a long label is cut, not wrapped.
        Text(
            text,
            modifier = Modifier.padding(horizontal = 9.dp, vertical = 2.dp),
            color = fg,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}
*/

// ---- uncalled third StockVouchersPane(kind, canManage, userName): built on a Hilt NativeErpViewModel, StockFilter, StockVoucherDialog, PurchaseModuleCardLayout and voucher fields (itemName, effectiveValue) that stand nowhere
/*
/*
 * Renders the stock-voucher list for one voucher kind (receipt, issue or transfer), backed by the
 * shared ERP snapshot from the view model. StockVouchersPane narrows the snapshot's vouchers to
 * the requested kind, then applies the chosen filter chip, and lays out a header, notices, search
 * box, filter row and one card per voucher. stockVoucherCardMeta and stockVoucherCardAction build
 * each card's secondary text. Creating a voucher sets a local draft, and a non-null draft opens
 * StockVoucherDialog, whose save callbacks clear the draft and post a pane notice. Creation is
 * gated by canManage, and LockedStockEntryNotice explains the read-only mode.
 */
@Composable
private fun StockVouchersPane(kind: String, canManage: Boolean, userName: String) {
    // The view model is scoped by Hilt to the current navigation destination, so the dialog below
    // receives the same instance whose snapshot this pane reads.
    val vm: NativeErpViewModel = hiltViewModel()
    val snapshot = vm.snapshot.collectAsStateWithLifecycle().value
    val filters = StockFilter.entries
    // All of these UI states live in remember, so they survive recomposition but reset when the
    // pane leaves composition.
    var filter by remember { mutableStateOf(StockFilter.ALL) }
    var draft by remember { mutableStateOf<StockVoucher?>(null) }
    var paneNotice by remember { mutableStateOf<String?>(null) }
    var query by remember { mutableStateOf("") }
    var openNo by remember { mutableStateOf<String?>(null) }
    // The first seven characters of the ISO local date are the year and month, which are shown
    // only as a label in the header.
    val month = LocalDate.now().toString().take(7)
    // This is recomputed only when the snapshot's voucher list or the kind changes, so later steps
    // never see vouchers of another kind.
    val vouchers = remember(snapshot.stockVouchers, kind) { snapshot.stockVouchers.filter { it.kind == kind } }
    // This is a lambda rather than a value, so the number is computed only when a draft is
    // created, from the vouchers of this kind at that moment. With no existing vouchers and a
    // blank company prefix, a kind of "Receipt" gives STV-REC-1001. Otherwise the pattern is
    // inferred from the existing numbers.
    val nextNo: () -> String = {
        val existing = vouchers.map { it.voucherNo }
        val prefix = snapshot.company.voucherPrefix.ifBlank { "STV" }
        if (existing.isEmpty()) "$prefix-${kind.take(3).uppercase()}-1001"
        else PurchaseDocuments.patternFor(prefix, existing).nextFormattedCode(existing)
    }
    // The filter chip further narrows the per-kind list. The header totals still use the
    // unfiltered vouchers.
    val shown = remember(vouchers, filter) { vouchers.filter { filter.matchesKind(it.kind) } }
    LazyColumn(state = rememberLazyListState(), modifier = Modifier.fillMaxSize(), contentPadding = PurchasePaneContentPadding, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surface) {
                Row(modifier = Modifier.padding(13.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Box(modifier = Modifier.size(42.dp).background(MaterialTheme.colorScheme.secondaryContainer, RoundedCornerShape(13.dp)), contentAlignment = Alignment.Center) {
                        // Kind strings other than "Receipt" and "Issue" all fall through to the
                        // transfer icon.
                        Icon(if (kind == "Receipt") Icons.Default.MoveToInbox else if (kind == "Issue") Icons.Default.Outbox else Icons.Default.SyncAlt, null, tint = MaterialTheme.colorScheme.tertiary)
                    }
                    Column(modifier = Modifier.weight(1f)) {
                        Text(VoucherKind.phrase(kind), color = PurchaseInk, fontWeight = FontWeight.Bold)
                        // These totals cover every voucher of this kind, not only the filtered
                        // ones, and the count beside them is vouchers.size.
                        val totalQty = vouchers.sumOf { it.effectiveQty(false) }
                        val totalValue = vouchers.sumOf { it.effectiveValue(false) }
                        PurchaseEnglishText("ENTRY VOUCHERS • $month • ${vouchers.size} • QTY $totalQty • VALUE ${formatPurchaseMoney(totalValue)}", fontSize = 10.4.sp)
                    }
                    // The header button stays visible but is disabled without manage rights. It
                    // replaces any current draft with a fresh voucher.
                    Button(
                        onClick = { draft = newVoucher(snapshot, kind, nextNo, userName) },
                        enabled = canManage,
                        shape = RoundedCornerShape(12.dp),
                        colors = PurchaseButtons.primary(),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp)
                    ) {
                        Icon(Icons.Default.Add, null, Modifier.size(17.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("جديد")
                    }
                }
            }
        }
        // The read-only notice is shown only when creation is locked, directly under the header.
        if (!canManage) {
            item { LockedStockEntryNotice() }
        }
        // A notice appears only after a dialog reported a result through one of its save
        // callbacks. It stays until the pane leaves composition.
        paneNotice?.let { notice ->
            item {
                PurchaseNotice(notice, Modifier.padding(0.dp))
            }
        }
        item {
            PurchaseSearchBox(
                label = "ابحث برقم الإذن أو الصنف أو المورد أو المرجع",
                query = query,
                onQueryChange = { query = it }
            )
        }
        item { stockVouchersFilterRow(filters, filter) { filter = it } }
        // These two empty states are exclusive. The onboarding card appears when the kind has no
        // vouchers at all, and the filter message appears only when vouchers exist but none pass
        // the chip.
        if (vouchers.isEmpty()) {
            item {
                PurchaseCard {
                    Icon(if (kind == "Receipt") Icons.Default.MoveToInbox else if (kind == "Issue") Icons.Default.Outbox else Icons.Default.SyncAlt, null, tint = PurchaseInk, modifier = Modifier.size(30.dp))
                    Text("لا توجد ${VoucherKind.title(kind)} بعد", color = PurchaseInk, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Text(
                        when (kind) {
                            "Receipt" -> "أدخل بضاعة إلى مستودع: مشتريات دون فاتورة، مرتجع عميل، رصيد افتتاحي، إنتاج تام… ويُسجَّل القيد تلقائيًا حسب السبب."
                            "Issue" -> "أخرج بضاعة من مستودع: استهلاك داخلي، تالف، منتهي الصلاحية، عينات، صرف للإنتاج، مرتجع لمورد… ويُسجَّل القيد تلقائيًا."
                            else -> "انقل بضاعة بين المستودعات فورًا أو على خطوتين (شحن ثم استلام بما وصل فعلًا)."
                        },
                        color = PurchaseMuted,
                        fontSize = 12.5.sp
                    )
                    // Unlike the header button, this one is omitted entirely, rather than
                    // disabled, when the user cannot manage vouchers.
                    if (canManage) {
                        Button(
                            onClick = { draft = newVoucher(snapshot, kind, nextNo, userName) },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary, contentColor = MaterialTheme.colorScheme.surface)
                        ) { Text(VoucherKind.title(kind) + " جديد") }
                    }
                }
            }
        } else if (shown.isEmpty()) {
            item { PurchaseCard { Text("لا توجد أذونات ضمن هذا الفلتر.", color = PurchaseMuted) } }
        }
        // Cards are keyed by voucher number, and LazyColumn requires keys to be unique. Two
        // vouchers of one kind with the same number would therefore fail at layout. When shown is
        // empty, no cards are emitted.
        items(
            count = shown.size,
            key = { index -> shown[index].voucherNo },
            contentType = { _ -> null }
        ) { cardIndex ->
            val voucher = shown[cardIndex]
            // Only one card is expanded at a time, because openNo holds a single voucher number.
            val open = openNo == voucher.voucherNo
            PurchaseModuleCardLayout(
                headline = "${voucher.voucherNo} • ${voucher.reason.ifBlank { VoucherKind.title(kind) }}",
                status = VoucherKind.title(kind),
                meta = stockVoucherCardMeta(voucher),
                amount = "",
                highlighted = open,
                action = stockVoucherCardAction(voucher)
            ) {
                // Tapping the open card collapses it. Tapping another card moves the highlight
                // there.
                Row(modifier = Modifier.fillMaxWidth().clickable { openNo = if (open) null else voucher.voucherNo }, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The inventory icon marks vouchers without a single item name, whose summary
                    // text stands in for the item.
                    if (voucher.itemName.isBlank()) {
                        Icon(Icons.Default.Inventory2, null, tint = MaterialTheme.colorScheme.secondary, modifier = Modifier.size(14.dp))
                    }
                    Text(stockVoucherSummary(voucher), color = PurchaseInk, fontSize = 12.8.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(formatPurchaseMoney(voucher.effectiveValue(false)), color = PurchaseInk, maxLines = 1)
                }
            }
        }
        // This trailing spacer keeps the last card clear of the list's bottom edge.
        item { Spacer(Modifier.height(12.dp)) }
    }
    // The dialog is composed outside the LazyColumn, so it does not scroll with the list. All
    // three callbacks clear the draft and close the dialog. The last two also pass their message
    // to paneNotice.
    draft?.let { edited ->
        StockVoucherDialog(snapshot, vm, edited, { draft = null }, { draft = null; paneNotice = it }, { draft = null; paneNotice = it })
    }
}
*/

// ---- stockVoucherCardAction: only the left-out third pane called it; reads voucher.reference, which StockVoucher does not have
/*
/**
 * Links a voucher to the document that generated it, judged only by the reference prefix and the
 * kind. For example, a "Receipt" whose reference starts with "PI-" is labelled as a purchase
 * invoice, and an "Issue" with "SI-" as a sales invoice. Any other combination, including
 * transfers, yields an empty label.
 */
private fun stockVoucherCardAction(voucher: StockVoucher): String {
    val voucherReference = voucher.reference
    return when {
        voucher.kind == "Receipt" && voucherReference.startsWith("PI-") -> "فاتورة مشتريات $voucherReference"
        voucher.kind == "Receipt" && voucherReference.startsWith("SRT-") -> "مرتجع مبيعات $voucherReference"
        voucher.kind == "Issue" && voucherReference.startsWith("PR-") -> "مرتجع مشتريات $voucherReference"
        voucher.kind == "Issue" && voucherReference.startsWith("SI-") -> "فاتورة مبيعات $voucherReference"
        else -> ""
    }
}
*/

// ---- voucherEditorScaffold and its top bar, bottom bar, actions, overflow and body: an uncalled editor generation on a dyeing menu (StockVoucherTypeExchangeInternal, voucher.type), editEditorReasonsCard, Header, LineRow and line ids that stand nowhere; VoucherEditorContent (written from EditorTopBarActions, voucherEditorActionRow, voucherEditorItems) is the editor the app opens
/*
/**
 * Lays out the editor: a top bar with actions, a bottom finish bar, and a LazyColumn body. All of
 * them receive the same state holders, so opening flags and edits set in one place are read by the
 * others.
 */
@Composable
private fun voucherEditorScaffold(
    onClose: () -> Unit,
    editState: MutableState<StockVoucher>,
    scanStatus: MutableState<String>,
    scanOpen: MutableState<Boolean>,
    overflowOpen: MutableState<Boolean>,
    onOpposite: (StockVoucher) -> Unit,
    byCode: Map<String, Product>,
    snapshot: NativeErpSnapshot,
    canDelete: Boolean,
    onDelete: (StockVoucher) -> Unit,
    initial: StockVoucher,
    importOpen: MutableState<Boolean>,
    dyeingOpen: MutableState<Boolean>,
    onFinish: (StockVoucher) -> Unit,
    disabledReasons: List<String>,
    confirmOpen: MutableState<Boolean>,
    confirmTitle: String,
    confirmReasons: List<String>,
    whs: List<String>,
    destMissing: WarehouseDefinition?,
    srcMissing: WarehouseDefinition?,
    isReceipt: Boolean,
    products: List<Product>,
    qtyDraft: androidx.compose.runtime.snapshots.SnapshotStateMap<String, String>,
    effLines: List<StockVoucherLine>,
    query: MutableState<String>,
    expandedLine: MutableState<String?>,
) {
    Scaffold(
        topBar = {
            voucherEditorTopBar(
                onClose, editState, scanStatus, scanOpen, overflowOpen, onOpposite,
                byCode, snapshot, canDelete, onDelete, initial, importOpen, dyeingOpen,
            )
        },
        bottomBar = {
            Surface(color = MaterialTheme.colorScheme.surface) {
                voucherEditorBottomBar(
                    onFinish, editState, byCode, snapshot, disabledReasons, confirmOpen,
                    confirmTitle,
                )
            }
        },
        containerColor = PurchasePage,
    ) { pad ->
        val buildBody: LazyListScope.() -> Unit = remember(
            confirmReasons, editState, snapshot, whs, destMissing, srcMissing,
            isReceipt, products, qtyDraft, byCode, effLines, disabledReasons,
        ) {
            {
                // Inside this lambda `this` is the LazyListScope, passed on so the body can emit
                // items into the LazyColumn.
                voucherEditorBody(
                    products, disabledReasons, confirmReasons, editState, snapshot, whs,
                    destMissing, srcMissing, isReceipt, importOpen, qtyDraft, query,
                    scanStatus, scanOpen, byCode, expandedLine, effLines, this,
                )
            }
        }
        // Scaffold padding comes first, then imePadding, so the list stays clear of both the bars
        // and the keyboard.
        LazyColumn(
            Modifier.fillMaxSize().padding(pad).imePadding(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = buildBody,
        )
    }
}

/**
 * Titles the bar with the live voucher title and number from editState, so the title follows
 * edits.
 */
@Composable
private fun voucherEditorTopBar(
    onClose: () -> Unit,
    editState: MutableState<StockVoucher>,
    scanStatus: MutableState<String>,
    scanOpen: MutableState<Boolean>,
    overflowOpen: MutableState<Boolean>,
    onOpposite: (StockVoucher) -> Unit,
    byCode: Map<String, Product>,
    snapshot: NativeErpSnapshot,
    canDelete: Boolean,
    onDelete: (StockVoucher) -> Unit,
    initial: StockVoucher,
    importOpen: MutableState<Boolean>,
    dyeingOpen: MutableState<Boolean>,
) {
    PurchasePageBar(
        title = "${editState.value.title} ${editState.value.voucherNo}",
        onClose = onClose,
        actions = {
            voucherEditorActions(
                scanStatus, scanOpen, overflowOpen, onOpposite, editState,
                byCode, snapshot, canDelete, onDelete, initial, importOpen, dyeingOpen,
            )
        },
    )
}

/**
 * The single full-width button either finishes or asks for confirmation, depending on
 * disabledReasons.
 */
@Composable
private fun voucherEditorBottomBar(
    onFinish: (StockVoucher) -> Unit,
    editState: MutableState<StockVoucher>,
    byCode: Map<String, Product>,
    snapshot: NativeErpSnapshot,
    disabledReasons: List<String>,
    confirmOpen: MutableState<Boolean>,
    confirmTitle: String,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(8.dp),
    ) {
        // When any reason is listed, the button only sets confirmOpen and does not finish.
        // Otherwise onFinish receives the finalized voucher.
        Button(
            onClick = {
                if (disabledReasons.isNotEmpty()) {
                    confirmOpen.value = true
                } else {
                    onFinish(finalizedVoucher(editState, byCode, snapshot))
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(
                "$confirmTitle ↵",
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall,
            )
        }
    }
}

/**
 * Each action only flips shared state or calls a callback; the dialogs and screens they open are
 * driven elsewhere by those flags.
 */
@Composable
private fun voucherEditorActions(
    scanStatus: MutableState<String>,
    scanOpen: MutableState<Boolean>,
    overflowOpen: MutableState<Boolean>,
    onOpposite: (StockVoucher) -> Unit,
    editState: MutableState<StockVoucher>,
    byCode: Map<String, Product>,
    snapshot: NativeErpSnapshot,
    canDelete: Boolean,
    onDelete: (StockVoucher) -> Unit,
    initial: StockVoucher,
    importOpen: MutableState<Boolean>,
    dyeingOpen: MutableState<Boolean>,
) {
Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
    // Clears the previous scan message whenever the scanner is reopened.
    IconButton(
        onClick = { scanOpen.value = true; scanStatus.value = "" },
        modifier = Modifier.size(36.dp),
    ) { Icon(Icons.Rounded.QrCodeScanner, "إضافة صنف", tint = Color.White) }
    // The opposite-voucher callback receives finalized lines, the same as finishing does.
    IconButton(
        onClick = { onOpposite(finalizedVoucher(editState, byCode, snapshot)) },
        modifier = Modifier.size(36.dp),
    ) { Icon(Icons.Rounded.SyncAlt, "سند معاكس", tint = Color.White) }
    // The Box anchors the DropdownMenu to the overflow icon.
    Box {
        IconButton(onClick = { overflowOpen.value = true }, modifier = Modifier.size(36.dp)) {
            Icon(Icons.Rounded.MoreVert, "خيارات", tint = Color.White)
        }
        voucherOverflow(overflowOpen, onDelete, editState, byCode, snapshot, canDelete, initial, importOpen, dyeingOpen)
    }
}
}

@Composable
private fun voucherOverflow(
    overflowOpen: MutableState<Boolean>,
    onDelete: (StockVoucher) -> Unit,
    editState: MutableState<StockVoucher>,
    byCode: Map<String, Product>,
    snapshot: NativeErpSnapshot,
    canDelete: Boolean,
    initial: StockVoucher,
    importOpen: MutableState<Boolean>,
    dyeingOpen: MutableState<Boolean>,
) {
    // Visibility follows overflowOpen, and every item resets it before acting, so the menu closes
    // on any choice or dismissal.
    DropdownMenu(
        overflowOpen.value,
        onDismissRequest = { overflowOpen.value = false },
    ) {
        if (canDelete) {
            // Deletion passes initial, the voucher as it was opened, not the edited draft in
            // editState.
            DropdownMenuItem(
                text = { Text("حذف السند") },
                leadingIcon = { Icon(Icons.Rounded.Delete, null, tint = Danger) },
                onClick = { overflowOpen.value = false; onDelete(initial) },
            )
        }
        DropdownMenuItem(
            text = { Text("استيراد صنف") },
            leadingIcon = { Icon(Icons.Rounded.Receipt, null, tint = InkSoft) },
            onClick = { overflowOpen.value = false; importOpen.value = true },
        )
        // The dyeing entry is offered only for vouchers whose current type is
        // StockVoucherTypeExchangeInternal; changing the type in the draft shows or hides it.
        if (editState.value.type == StockVoucherTypeExchangeInternal) {
            DropdownMenuItem(
                text = { Text("صباغة") },
                leadingIcon = { Icon(Icons.Rounded.Palette, null, tint = Tertiary) },
                onClick = {
                    overflowOpen.value = false
                    dyeingOpen.value = true
                },
            )
        }
    }
}

/**
 * Emits the body into the given LazyListScope in a fixed order: reason cards, then one header
 * item, then one row per effective line.
 */
private fun voucherEditorBody(
    products: List<Product>,
    disabledReasons: List<String>,
    confirmReasons: List<String>,
    editState: MutableState<StockVoucher>,
    snapshot: NativeErpSnapshot,
    whs: List<String>,
    destMissing: WarehouseDefinition?,
    srcMissing: WarehouseDefinition?,
    isReceipt: Boolean,
    importOpen: MutableState<Boolean>,
    qtyDraft: androidx.compose.runtime.snapshots.SnapshotStateMap<String, String>,
    query: MutableState<String>,
    scanStatus: MutableState<String>,
    scanOpen: MutableState<Boolean>,
    byCode: Map<String, Product>,
    expandedLine: MutableState<String?>,
    effLines: List<StockVoucherLine>,
    scope: LazyListScope,
) {
with(scope) {
    // Orange warning cards
    editEditorReasonsCard(disabledReasons)
    // Confirm reasons get a card only when there are some.
    if (confirmReasons.isNotEmpty()) {
        editEditorReasonsCard(confirmReasons)
    }
    item {
        Header(
            whs, destMissing, srcMissing, importOpen, snapshot,
            products, qtyDraft, query, scanStatus, scanOpen, ::finalizedVoucher,
        )
    }
    // Rows are keyed by line id, so ids must be unique within effLines or LazyColumn rejects the
    // list. Rows render the effective lines, while edits go through editState.
    items(effLines, key = { it.id }) { l ->
        LineRow(snapshot, qtyDraft, query, editState, l, isReceipt, byCode, expandedLine)
    }
}
}
*/
