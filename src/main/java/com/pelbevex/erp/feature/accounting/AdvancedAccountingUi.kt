/*
 * Compose screens for the advanced accounting views: vouchers, cash flow, VAT, financial analysis,
 * period closing and a voucher entry dialog. Each screen takes already-computed model objects and
 * a search query from its caller, filters rows in memory, and shows each row as an
 * AccountingEntryCard. The list screens share AccountingAdvancedList for padding and the empty
 * placeholder, and AdvancedMetric for summary tiles. Nothing is loaded or saved here: posting and
 * saving go back to the caller through the onPost and onSave callbacks, and only VoucherDialog
 * keeps its own state, in remember.
 */
package com.pelbevex.erp.feature.accounting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.CostCenters
import com.pelbevex.erp.data.CostOperation
import com.pelbevex.erp.data.model.CashFlowLine
import com.pelbevex.erp.data.model.ChartAccount
import com.pelbevex.erp.data.model.ClosingPreview
import com.pelbevex.erp.data.model.CommonSizeLine
import com.pelbevex.erp.data.model.FinancialRatio
import com.pelbevex.erp.data.model.PeriodComparisonLine
import com.pelbevex.erp.data.model.VatSummary
import com.pelbevex.erp.data.model.VoucherView
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.common.ErrorLine
import com.pelbevex.erp.feature.common.money
import com.pelbevex.erp.feature.purchases.PurchaseEmpty
import com.pelbevex.erp.feature.purchases.PurchaseInk
import com.pelbevex.erp.feature.purchases.PurchaseMuted
import com.pelbevex.erp.feature.purchases.PurchaseSand
import kotlin.math.abs
import kotlin.math.absoluteValue

/**
 * Static notice screen that takes no input and always shows the base currency as unavailable, with
 * a note that amounts elsewhere are shown as raw values with no local currency symbol.
 */
@Composable
fun CurrencyCapabilityContent() {
    Column(
        Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Icon(
            Icons.Default.AccountBalance,
            contentDescription = null,
            modifier = Modifier.size(44.dp),
            tint = PurchaseInk
        )
        Text("العملة", style = MaterialTheme.typography.titleLarge)
        AdvancedMetric("العملة الأساسية", "غير متاحة", Modifier.fillMaxWidth())

        Surface(
            shape = MaterialTheme.shapes.medium,
            color = PurchaseSand
        ) {
            Text(
                "Odoo لا يعرض عملة في معاينة قاعدة البيانات، لذا لا يعرض التطبيق رمزًا محليًا." +
                    "\nجميع المبالغ المعروضة هنا هي قيم Odoo الخام." +
                    "\nعرض عدة عملات يحتاج دعمًا صريحًا في Odoo ولا يتوفر من هذه الإضافة تحت Odoo 14.",
                modifier = Modifier.padding(12.dp),
                color = PurchaseMuted
            )
        }
    }
}

/**
 * Lists receipt and payment vouchers matching the query, with emptyText shown when nothing
 * matches. The templates parameter is accepted but not read in this body.
 */
@Composable
fun VouchersContent(
    rows: List<VoucherView>,
    query: String,
    emptyText: String = "لا توجد سندات قبض أو صرف متزامنة.",
    templates: NativeErpSnapshot? = null
) {
    // A blank query keeps every row; otherwise the voucher number, type, counterpart and
    // description are joined with spaces and searched case-insensitively, so a query can match
    // text spanning two adjacent fields.
    val filteredRows = rows.filter {
        query.isBlank() ||
            "${it.voucherNo} ${it.voucherType} ${it.counterpartName} ${it.description}"
                .contains(query, ignoreCase = true)
    }

    // The empty flag uses the filtered list, so a query that matches nothing shows emptyText even
    // when rows is not empty.
    AccountingAdvancedList(filteredRows.isEmpty(), emptyText) {
        // Lazy list keys must be unique, so two rows that share a voucherNo after filtering would
        // break this list.
        items(
            filteredRows.size,
            key = { index -> filteredRows[index].voucherNo }
        ) { index ->
            val entry = filteredRows[index]
            // The projection's type is «قبض» or «صرف»; any type without «قبض», a blank one
            // included, is shown as a payment with inflow false. Receipts name only the
            // counterpart, while payments show counterpart type and name, each with its own
            // fallback text.
            val receipt = entry.voucherType.contains("قبض")
            AccountingEntryCard(
                primary = if (receipt) {
                    "سند قبض ${entry.voucherNo}"
                } else "سند صرف ${entry.voucherNo}",
                secondary = if (receipt) {
                    "استلمنا من: ${entry.counterpartName.ifBlank { "حساب مساعد" }}"
                } else {
                    "تم الدفع إلى: ${entry.counterpartCode.ifBlank { "الحساب المساعد" }} / ${entry.counterpartName.ifBlank { "غير محدد" }}"
                },
                note = entry.description.ifBlank { "بدون بيان" },
                amount = entry.amount,
                inflow = receipt,
                status = entry.status.trimTmpSuffix(),
                reference = entry.voucherDate,
                modifier = Modifier
            )
        }
    }
}

/**
 * Shows cash movements with three summary tiles above the list. The tiles describe every row,
 * while the list shows only rows matching the query.
 */
@Composable
fun CashFlowContent(rows: List<CashFlowLine>, query: String) {
    // Filter on reference, description and category. Partner name and source are not searched even
    // though the cards show them.
    val filteredRows = rows.filter {
        query.isBlank() ||
            "${it.referenceNo} ${it.description} ${it.category}"
                .contains(query, ignoreCase = true)
    }
    // Totals are summed over rows, not filteredRows, so searching never changes the header
    // figures.
    val totalInflow = rows.sumOf { it.inflow }
    val totalOutflow = rows.sumOf { it.outflow }

    Column(
        Modifier.fillMaxSize()
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            AdvancedMetric(
                label = "تدفقات داخلة",
                value = money(totalInflow),
                modifier = Modifier.weight(1f),
                tint = InColor
            )
            AdvancedMetric(
                label = "تدفقات خارجة",
                value = money(totalOutflow),
                modifier = Modifier.weight(1f),
                tint = OutColor
            )
            // Net is inflow minus outflow. For example, 500 in and 800 out gives -300, tinted
            // OutColor. Zero counts as non-negative and is tinted InColor.
            AdvancedMetric(
                label = "صافي النقد",
                value = money(totalInflow - totalOutflow),
                modifier = Modifier.weight(1f),
                tint = if (totalInflow - totalOutflow < 0) OutColor else InColor
            )
        }

        // This list sits below the tile row inside the same Column, so the tiles stay fixed while
        // the list scrolls.
        AccountingAdvancedList(
            filteredRows.isEmpty(),
            emptyText = "لا توجد حركات نقدية على حساب الصندوق/البنك."
        ) {
            // The key joins the row index with date, reference, inflow and outflow, so two rows
            // equal in all four still get distinct keys.
            items(
                filteredRows.size,
                key = {
                    "$it-${filteredRows[it].entryDate}-${filteredRows[it].referenceNo}-${filteredRows[it].inflow}-${filteredRows[it].outflow}"
                }
            ) { index ->
                val item = filteredRows[index]
                // The title falls back from reference to category to a generic label.
                AccountingEntryCard(
                    primary = item.referenceNo.ifBlank {
                        item.category.ifBlank { "حركة نقدية" }
                    },
                    secondary = item.category.ifBlank { "غير مصنفة" },
                    note = item.description.ifBlank { "بدون بيان" },
                    amount = (item.inflow - item.outflow).absoluteValue,
                    inflow = item.inflow >= item.outflow,
                    status = item.entryDate,
                    reference = "رصيد ${money(item.runningBalance)}",
                    details = buildList {
                        // Partner and category details are added only when not blank. The
                        // breakdown entry is always added, so details is never empty.
                        item.category.takeIf {
                            it.isNotBlank()
                        }?.let {
                            add("الفئة" to it)
                        }
                        // The branches are checked in order: both sides positive lists both
                        // amounts, one positive side lists that side, and anything else, including
                        // negative values, falls to the zero-value text.
                        add(
                            "التفصيل" to when {
                                item.inflow > 0 && item.outflow > 0 ->
                                    "وارد بمقدار ${money(item.inflow)} وصادر ${money(item.outflow)}"

                                item.inflow > 0 ->
                                    "نقد وارد بمقدار ${money(item.inflow)}"

                                item.outflow > 0 ->
                                    "نقد صادر بمقدار ${money(item.outflow)}"

                                else -> "حركة نقدية بقيمة صفرية"
                            }
                        )
                    },
                    modifier = Modifier
                )
            }
        }
    }
}

/**
 * Shows the four VAT totals from the summary and a highlighted net figure. No arithmetic is done
 * here: netVat comes ready-made in the summary.
 */
@Composable
fun VatContent(summary: VatSummary) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("تقرير ضريبة القيمة المضافة", style = MaterialTheme.typography.titleMedium)
        Text(
            "مشتق من فواتير المبيعات والمشتريات المتزامنة؛ لا يمثل إقرارًا ضريبيًا مقدّمًا للهيئة.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        AdvancedMetric("المبيعات الخاضعة", money(summary.salesTaxable), Modifier.fillMaxWidth())
        AdvancedMetric("ضريبة المخرجات", money(summary.outputVat), Modifier.fillMaxWidth())
        AdvancedMetric("المشتريات الخاضعة", money(summary.purchaseTaxable), Modifier.fillMaxWidth())
        AdvancedMetric("ضريبة المدخلات", money(summary.inputVat), Modifier.fillMaxWidth())

        Surface(shape = MaterialTheme.shapes.large, color = PurchaseSand) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // A non-negative net is labelled as tax due and coloured OutColor. A negative net
                // is labelled as a tax credit and coloured InColor.
                Text(
                    if (summary.netVat >= 0)
                        "صافي ضريبة مستحقة"
                    else "صافي رصيد ضريبي",
                    style = MaterialTheme.typography.titleSmall
                )
                // The sign is dropped because the label already gives the direction. For example,
                // netVat -120 shows 120 under the credit label.
                Text(
                    money(abs(summary.netVat)),
                    color = if (summary.netVat >= 0) OutColor else InColor,
                    style = MaterialTheme.typography.titleMedium
                )
            }
        }
    }
}

/**
 * Shows three sections in one scrolling list: ratios, period comparison and common-size lines. The
 * same query filters each section separately. A section header always appears even when its
 * filtered list is empty, and there is no empty placeholder.
 */
@Composable
fun FinancialAnalysisContent(
    commonSize: List<CommonSizeLine>,
    comparison: List<PeriodComparisonLine>,
    ratios: List<FinancialRatio>,
    query: String
) {
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = 12.dp,
            top = 8.dp,
            end = 12.dp,
            bottom = 96.dp
        ),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item {
            Text(
                "المؤشرات المالية",
                fontWeight = FontWeight.Bold,
                fontSize = 14.sp,
                color = PurchaseInk
            )
        }
        // The filters run inside the LazyColumn content lambda, so they are recomputed whenever
        // that lambda runs again.
        val visibleRatios = ratios.filter {
            query.isBlank() ||
                "${it.name} ${it.note}"
                    .contains(query, ignoreCase = true)
        }
        // Ratios are keyed by name alone, so two ratios with the same name would collide.
        items(visibleRatios.size, key = {
            visibleRatios[it].name
        }) { index ->
            val item = visibleRatios[index]
            // Ratio cards always pass inflow true. The value is used both as the amount and, with
            // a percent sign, as the status.
            AccountingEntryCard(
                primary = item.name,
                secondary = item.note.ifBlank { "مؤشر مالي" },
                note = "",
                amount = item.value ?: 0.0,
                inflow = true,
                status = "${item.value?.formatDecimal() ?: "—"}${item.unit}",
                reference = "نسبة",
                modifier = Modifier
            )
        }

        item {
            Text(
                "مقارنة الفترات",
                fontWeight = FontWeight.Bold,
                fontSize = 14.sp,
                color = PurchaseInk
            )
        }

        // Only the metric name is searched here, not the direction text.
        val visibleComparison = comparison.filter {
            query.isBlank() ||
                it.metric.contains(
                    query,
                    ignoreCase = true
                )
        }

        // Keyed by metric, so each metric may appear only once in the comparison list.
        items(
            visibleComparison.size,
            key = {
                visibleComparison[it].metric
            }
        ) { index ->
            val item = visibleComparison[index]
            // Unlike the other cards, the amount here keeps its sign: current minus prior, so a
            // drop passes a negative value. Inflow is true when current is at least prior.
            AccountingEntryCard(
                primary = item.metric,
                secondary = if (item.change >= 0) "ارتفاع عن الفترة السابقة" else "انخفاض عن الفترة السابقة",
                note = "الحالي ${money(item.currentValue)}  |  السابق ${money(item.previousValue)}  |  النسبة ${(item.changePercent ?: 0.0).formatDecimal()}%",
                amount = item.change,
                inflow = item.currentValue >= item.previousValue,
                status = if ((item.changePercent ?: 0.0) >= 0) {
                    "+${(item.changePercent ?: 0.0).formatDecimal()}%"
                } else "${(item.changePercent ?: 0.0).formatDecimal()}%",
                reference = "تغير",
                modifier = Modifier
            )
        }

        item {
            Text(
                "التحليل الهيكلي",
                fontWeight = FontWeight.Bold,
                fontSize = 14.sp,
                color = PurchaseInk
            )
        }

        // The search covers statement, section, account code and account name together.
        val visibleCommon = commonSize.filter {
            query.isBlank() ||
                "${it.statement} ${it.section} ${it.accountCode} ${it.accountName}"
                    .contains(query, ignoreCase = true)
        }

        // Keyed by statement plus account code, so the same account may appear once in each
        // statement.
        items(
            visibleCommon.size,
            key = {
                "${visibleCommon[it].statement}-${visibleCommon[it].accountCode}"
            }
        ) { index ->
            val item = visibleCommon[index]
            // Common-size cards also always pass inflow true and show the percentage as the status,
            // with the raw amount beside it.
            AccountingEntryCard(
                primary = "${item.accountCode} · ${item.accountName}",
                secondary = "${item.statement} / ${item.section}",
                note = "",
                amount = item.amount,
                inflow = true,
                status = "${item.percentage.formatDecimal()}%",
                reference = "نسبة",
                modifier = Modifier
            )
        }
    }
}

/**
 * Period-closing preview. The month stepper changes the period through onPeriodChange; the caller
 * must supply a matching preview, since nothing here recomputes it. The button calls onPost, and
 * the caller is expected to flip posting while the save runs.
 */
@Composable
fun ClosingContent(
    preview: ClosingPreview,
    period: String,
    onPeriodChange: (String) -> Unit,
    canPost: Boolean,
    posting: Boolean,
    onPost: () -> Unit
) {
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = 12.dp,
            top = 10.dp,
            end = 12.dp,
            bottom = 96.dp
        ),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            MonthStepper(period, onPeriodChange)
        }

        item {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                AdvancedMetric(
                    "الإيرادات",
                    money(preview.revenue),
                    Modifier.weight(1f)
                )

                AdvancedMetric(
                    "المصروفات",
                    money(preview.expenses),
                    Modifier.weight(1f)
                )

                AdvancedMetric(
                    "النتيجة",
                    money(preview.netResult),
                    Modifier.weight(1f)
                )
            }
        }

        // Once the period is posted, the proposed lines, the post button and the permission note
        // are all replaced by a single notice, so a second closing entry cannot be started from
        // this screen.
        if (preview.alreadyPosted) {
            item {
                PurchaseEmpty(
                    "تم إقفال الفترة بالفعل ولا يمكن إنشاء قيد مطابق مرة أخرى."
                )
            }
        } else {
            // The key joins account code, debit and credit, so two lines with the same account and
            // the same amounts would collide.
            items(
                preview.lines.size,
                key = {
                    val line = preview.lines[it]
                    "${line.accountCode}-${line.debit}-${line.credit}"
                }
            ) { index ->
                val line = preview.lines[index]
                AccountingEntryCard(
                    primary = "${line.accountCode} · ${line.accountName}",
                    secondary = if (line.debit > line.credit) {
                        "إقفال مدين"
                    } else {
                        "إقفال دائن"
                    },
                    note = "",
                    amount = (line.debit - line.credit).absoluteValue,
                    inflow = line.credit >= line.debit,
                    status = if (line.debit > line.credit) {
                        "مدين"
                    } else {
                        "دائن"
                    },
                    reference = "قيد إقفال",
                    onClick = null,
                    modifier = Modifier
                )
            }

            item {
                // Posting needs permission, no save in progress, and at least two lines, since a
                // closing entry needs at least one debit and one credit side. For example, a
                // preview with one line keeps the button disabled even for a permitted user.
                val readyToPost =
                    canPost &&
                        !posting &&
                        preview.lines.size >= 2

                Button(
                    onClick = onPost,
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    enabled = readyToPost,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primary,
                        contentColor = MaterialTheme.colorScheme.surface
                    )
                ) {
                    Text(
                        if (posting) {
                            "جارٍ حفظ قيد الإقفال…"
                        } else {
                            "حفظ قيد الإقفال"
                        }
                    )
                }
            }

            // The permission note is shown below the disabled button so the user sees why it
            // cannot be pressed.
            if (!canPost) {
                item {
                    PurchaseEmpty(
                        "تحتاج إلى صلاحية إنشاء وترحيل القيود المحاسبية لاعتماد القيد."
                    )
                }
            }
        }
    }
}

/**
 * Dialog for entering a receipt or payment voucher. It checks the input on confirm and passes the
 * cleaned values to onSave. It does not close itself: the caller controls dismissal and passes
 * busy while saving.
 */
@Composable
fun VoucherDialog(
    accounts: List<ChartAccount>,
    initialType: String? = null,
    busy: Boolean = false,
    onDismiss: () -> Unit,
    onSave: (
        voucherType: String,
        amount: Double,
        counterpartCode: String,
        counterpartName: String,
        description: String,
        costCenter: String
    ) -> Unit
) {
    // Keyed on initialType, so opening the dialog with a different preset type resets the choice.
    // Null starts as receipt.
    var voucherType by remember(initialType) {
        mutableStateOf(initialType ?: "قبض")
    }

    var amountText by remember { mutableStateOf("") }

    // The default counterpart is the account whose code matches a fixed code chosen by the initial
    // type, or empty if accounts has no such code. This remember has no key, so the choice is made
    // once: neither a later accounts list nor switching the type segment changes it.
    var selectedCode by remember {
        mutableStateOf(
            accounts.firstOrNull {
                it.code == if ((initialType ?: "قبض") == "قبض") {
                    "1020"
                } else "2010"
            }?.code.orEmpty()
        )
    }

    var description by remember { mutableStateOf("") }

    // The cost center starts from the treasury rule in CostCenters, or empty when there is no
    // rule.
    var costCenter by remember {
        mutableStateOf(
            CostCenters.rules[CostOperation.TREASURY].orEmpty()
        )
    }

    var error by remember {
        mutableStateOf<String?>(null)
    }

    // This is looked up again on each recomposition, so it follows selectedCode. It becomes null
    // if the code is empty or no longer in accounts.
    val selectedAccount = accounts.firstOrNull {
        it.code == selectedCode
    }

    AccountingWindow(
        title = if (voucherType == "قبض") {
            "سند قبض"
        } else "سند صرف",
        onDismiss = onDismiss,
        actionText = "حفظ وترحيل",
        saving = busy,
        onConfirm = {
            val amountValue =
                amountText.toDoubleOrNull() ?: 0.0

            error = when {
                // Text that does not parse becomes 0.0 and hits this first check. For example,
                // "abc", "0" and "-5" all give the amount error.
                amountValue <= 0 -> "أدخل مبلغًا صحيحًا."
                // The checks run in order and only the first failure is shown. The null branch
                // comes before the cost-center check, so selectedAccount is non-null there.
                selectedAccount == null -> "اختر الحساب المقابل."
                description.isBlank() -> "اكتب بيان السند."
                // The cost-center check runs only for accounts flagged requireCostCenter. The
                // entered text must pass CostCenters.isCenter.
                selectedAccount.requireCostCenter &&
                        !CostCenters.isCenter(costCenter) ->
                    "الحساب ${selectedAccount.code} يتطلب مركز تكلفة."

                else -> null
            }

            if (error == null && selectedAccount != null) {
                // The null check is repeated because error is a delegated var and cannot be
                // smart-cast. Both must hold before onSave runs.
                onSave(
                    voucherType,
                    amountValue,
                    selectedAccount.code,
                    selectedAccount.arabicName,
                    description.trim(),
                    costCenter.trim().ifBlank {
                        "الخزينة"
                    }
                )
            }
        }
    ) {
        AccountingSection {
            // The type switch is shown only when no type was preset. A preset opening fixes the
            // voucher type for the dialog's lifetime.
            if (initialType == null) {
                AccountingSegment(
                    options = listOf("قبض", "صرف"),
                    selected = voucherType
                ) {
                    voucherType = it
                }
            }

            AmountField(
                "المبلغ (ر.س)",
                amountText,
                {
                    amountText = it
                },
                Modifier.fillMaxWidth(),
            )

            // Only the label depends on the type; the picker lists the same accounts either way.
            AccountPickerField(
                label = if (voucherType == "قبض") {
                    "مستلم من (الحساب المقابل)"
                } else "مدفوع إلى (الحساب المقابل)",
                accounts = accounts,
                selectedCode = selectedCode
            ) {
                selectedCode = it.code
            }
        }

        AccountingSection("البيان") {
            OutlinedTextField(
                description,
                {
                    // Typing is cut at 200 characters, so a longer paste keeps only its first 200.
                    description = it.take(200)
                },
                Modifier.fillMaxWidth(),
                label = { Text("بيان السند") },
                minLines = 2,
                shape = RoundedCornerShape(12.dp)
            )

            // The last argument marks the field as required when the selected account needs a cost
            // center, matching the rule checked on confirm.
            CostCenterField(
                costCenter,
                {
                    costCenter = it.orEmpty()
                },
                Modifier.fillMaxWidth(),
                selectedAccount?.requireCostCenter == true
            )
        }

        (error)?.let {
            // An error stays on screen until the next confirm re-runs validation; editing fields
            // does not clear it.
            ErrorLine(
                it,
            )
        }
    }
}

/**
 * Summary tile with a muted label over a bold value. Both are limited to one line, so long text is
 * cut rather than wrapping. The caller's modifier sets the width, such as weight(1f) in a row.
 */
@Composable
private fun AdvancedMetric(
    label: String,
    value: String,
    modifier: Modifier,
    tint: Color = PurchaseInk
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surface
    ) {
        Column(
            Modifier.padding(
                horizontal = 12.dp,
                vertical = 10.dp
            ),
            verticalArrangement =
                Arrangement.spacedBy(2.dp)
        ) {
            Text(
                label,
                color = PurchaseMuted,
                fontSize = 11.5.sp,
                maxLines = 1
            )

            Text(
                value,
                color = tint,
                fontSize = 16.sp,
                fontWeight = FontWeight.ExtraBold,
                maxLines = 1
            )
        }
    }
}

/**
 * Shared lazy list with fixed padding and spacing, plus an optional empty placeholder. The 96dp
 * bottom padding leaves space below the last item.
 */
@Composable
private fun AccountingAdvancedList(
    empty: Boolean,
    emptyText: String,
    content: LazyListScope.() -> Unit
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = 12.dp,
            top = 8.dp,
            end = 12.dp,
            bottom = 96.dp
        ),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The placeholder is added ahead of content, and content is still invoked. Callers pass
        // their filtered size, so when empty is true the content adds nothing after it.
        if (empty) {
            item {
                PurchaseEmpty(emptyText)
            }
        }

        content()
    }
}
