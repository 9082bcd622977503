/*
 * Collects the personal and business details needed to complete an account profile, checks them
 * locally, then sends them through graph.authRepository.updateAccountProfile. Form fields live in
 * rememberSaveable state so they survive recreation, while error and loading use plain remember.
 * The local save function validates the fields, builds an AccountProfileUpdate and hands the
 * result to onCompleted or to the error text. CompletionDropdown reports the chosen index back
 * into the country and activity lists. daysLeftText builds the remaining-days phrase shared by the
 * screen and the AccountCompletionReminder dialog.
 */
package com.pelbevex.erp.feature.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.LocationCity
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AccountProfile
import com.pelbevex.erp.data.model.AccountProfileUpdate
import kotlinx.coroutines.launch

/**
 * Order here is the menu order: the dropdown returns an index into this list, and the first entry
 * is the fallback when the stored ISO code matches nothing.
 */
private val CompletionCountries = listOf(
    CompletionCountry("SA", "السعودية", "+966"),
    CompletionCountry("YE", "اليمن", "+967"),
    CompletionCountry("AE", "الإمارات", "+971"),
    CompletionCountry("KW", "الكويت", "+965"),
    CompletionCountry("QA", "قطر", "+974"),
    CompletionCountry("BH", "البحرين", "+973"),
    CompletionCountry("OM", "عُمان", "+968"),
    CompletionCountry("EG", "مصر", "+20"),
    CompletionCountry("JO", "الأردن", "+962"),
    CompletionCountry("IQ", "العراق", "+964"),
    CompletionCountry("SY", "سوريا", "+963"),
    CompletionCountry("LB", "لبنان", "+961"),
    CompletionCountry("PS", "فلسطين", "+970"),
    CompletionCountry("SD", "السودان", "+249"),
    CompletionCountry("LY", "ليبيا", "+218"),
    CompletionCountry("TN", "تونس", "+216"),
    CompletionCountry("DZ", "الجزائر", "+213"),
    CompletionCountry("MA", "المغرب", "+212"),
    CompletionCountry("TR", "تركيا", "+90"),
    CompletionCountry("GB", "المملكة المتحدة", "+44"),
    CompletionCountry("US", "الولايات المتحدة", "+1")
)

/**
 * The chosen string itself is saved as businessActivity, so a stored value that is not in this
 * list is still shown unchanged in the field.
 */
private val CompletionActivities = listOf(
    "البرمجيات وأتمتة أنظمة الأعمال",
    "تقنية المعلومات",
    "التجارة العامة",
    "تجارة الجملة",
    "تجارة التجزئة",
    "المطاعم والمقاهي",
    "المواد الغذائية",
    "الصيدليات والرعاية الصحية",
    "المستشفيات والعيادات",
    "التعليم والتدريب",
    "الخدمات المهنية والاستشارية",
    "المحاسبة والمراجعة",
    "العقارات وإدارة الأملاك",
    "المقاولات والبناء",
    "مواد البناء",
    "الصيانة والتشغيل",
    "النقل والخدمات اللوجستية",
    "الاستيراد والتصدير",
    "الصناعة والتصنيع",
    "الأزياء والملابس",
    "الإلكترونيات والأجهزة",
    "الاتصالات",
    "الأثاث والمفروشات",
    "السيارات وقطع الغيار",
    "الزراعة والثروة الحيوانية",
    "الفنادق والضيافة",
    "السياحة والسفر",
    "التسويق والإعلان",
    "التصميم والطباعة",
    "التجميل والعناية الشخصية",
    "الخدمات المالية",
    "نشاط آخر"
)

/**
 * Shows either a "later" button or a sign-out button, never both, depending on whether onLater is
 * null. onCompleted only receives a profile whose completed flag is true.
 */
@Composable
fun AccountCompletionScreen(
    graph: AppGraph,
    profile: AccountProfile,
    onCompleted: (AccountProfile) -> Unit,
    /** عند تمريره يظهر زر "لاحقًا" بدل زر تسجيل الخروج. */
    onLater: (() -> Unit)?,
    onSignOut: () -> Unit
) {
    // The scope belongs to this composition, so leaving the screen cancels a save that is still
    // running.
    val scope = rememberCoroutineScope()
    var fullName by rememberSaveable {
        // The name is only prefilled when it has a space and no '@'. For example, "Ahmed Ali" is
        // kept, while "Ahmed" or an email-like value starts empty so the user must type a full
        // name.
        mutableStateOf(profile.fullName.takeIf { it.contains(' ') && !it.contains('@') } ?: "")
    }
    // A blank ISO code falls back to "SA". An unknown non-blank code is handled by the firstOrNull
    // fallback below.
    var countryIso by rememberSaveable { mutableStateOf(profile.countryIsoCode.ifBlank { "SA" }) }
    // The phone always starts empty and is never prefilled from the profile.
    var phone by rememberSaveable { mutableStateOf("") }
    var city by rememberSaveable { mutableStateOf(profile.city) }
    var companyName by rememberSaveable { mutableStateOf(profile.companyName) }
    var activity by rememberSaveable { mutableStateOf(profile.businessActivity) }
    // Error and loading are not saveable, so after recreation an in-flight spinner and any message
    // are cleared.
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    val selectedCountry = CompletionCountries.firstOrNull { it.iso == countryIso } ?: CompletionCountries.first()

    fun save() {
        // Keeps digits only and strips leading zeros. For example, "05 123 4567" becomes
        // "51234567" (8 digits, within 6..13), and it is sent as "+966" + "51234567" when SA is
        // selected.
        val localPhone = phone.filter { it.isDigit() }.trimStart('0')
        // Checks run in order and only the first failure is shown. An empty error means every
        // field passed.
        error = when {
            // "Ali" fails because it has no space. "Al B" passes because its length is 4 and it
            // contains a space.
            fullName.trim().length < 3 || !fullName.trim().contains(' ') -> "أدخل اسمك الكامل: الاسم الأول واسم العائلة على الأقل."
            localPhone.length !in 6..13 -> "أدخل رقم جوال صحيحًا."
            city.trim().length < 2 -> "أدخل المدينة."
            companyName.trim().length < 2 -> "أدخل الاسم التجاري."
            activity.isBlank() -> "اختر النشاط."
            else -> null
        }
        // Validation still updates the message while a save is running, but the loading check
        // blocks a second submission.
        if (error != null || loading) return
        loading = true
        scope.launch {
            graph.authRepository.updateAccountProfile(
                AccountProfileUpdate(
                    fullName = fullName.trim(),
                    phoneNumber = selectedCountry.dial + localPhone,
                    countryIsoCode = selectedCountry.iso,
                    city = city.trim(),
                    companyName = companyName.trim(),
                    businessActivity = activity
                )
            ).onSuccess { updated ->
                if (updated.completed) onCompleted(updated) else error = updated.message.ifBlank { "تعذر حفظ البيانات." }
            }.onFailure { error = friendlyLoginError(it) }
            // Runs after either outcome so the button becomes usable again.
            loading = false
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(WindowInsets.safeDrawing.asPaddingValues())
    ) {
        // The width cap keeps the form narrow on large screens. imePadding together with the
        // scroll lets the lower fields move above the keyboard.
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .widthIn(max = 520.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(horizontal = 22.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Spacer(Modifier.height(28.dp))
            // The title and the text below change with profile.locked. Only the unlocked text
            // shows the remaining days.
            Text(
                if (profile.locked) "أكمل بياناتك لفتح حسابك" else "إكمال بيانات الحساب",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = if (profile.locked)
                    "انتهت مهلة الـ30 يومًا لإكمال بيانات الحساب، فأُقفل الحساب. أكمل البيانات التالية ويُفتح حسابك فورًا."
                else
                    "أكمل بياناتك الشخصية وبيانات نشاطك لتوثيق الحساب واستمراره. ${daysLeftText(profile.daysLeft)} قبل إقفال الحساب.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 6.dp, bottom = 16.dp)
            )
            Text("البيانات الشخصية", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
            PelbevexTextField(
                value = fullName,
                onValueChange = { fullName = it; error = null },
                label = "الاسم الكامل (الأول واسم العائلة)",
                leadingIcon = Icons.Default.Person,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next)
            )
            // Options combine name and dial code for display only. The selected index maps back to
            // the ISO code stored in countryIso.
            CompletionDropdown(
                label = "الدولة",
                value = "${selectedCountry.name}  ${selectedCountry.dial}",
                options = CompletionCountries.map { "${it.name}  ${it.dial}" },
                onSelected = {
                    countryIso = CompletionCountries[it].iso
                    error = null
                }
            )
            // Input keeps only digits and spaces. Spaces are removed again in save, and the label
            // shows the dial code the user should leave out.
            PelbevexTextField(
                value = phone,
                onValueChange = { value -> phone = value.filter { it.isDigit() || it == ' ' }; error = null },
                label = "رقم الجوال (بدون ${selectedCountry.dial})",
                leadingIcon = Icons.Default.Phone,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Next)
            )
            PelbevexTextField(
                value = city,
                onValueChange = { city = it; error = null },
                label = "المدينة",
                leadingIcon = Icons.Default.LocationCity,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next)
            )
            Text("بيانات النشاط", modifier = Modifier.padding(top = 6.dp), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
            PelbevexTextField(
                value = companyName,
                onValueChange = { companyName = it; error = null },
                label = "الاسم التجاري",
                leadingIcon = Icons.Default.Business,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done)
            )
            CompletionDropdown(
                label = "النشاط",
                value = activity,
                options = CompletionActivities,
                onSelected = { activity = CompletionActivities[it]; error = null }
            )
            Spacer(Modifier.height(10.dp))
            // Shows the current error. Every field edit clears it by setting error to null.
            PelbevexValidationMessage(error, Modifier.padding(bottom = 8.dp))
            // While loading is true, save returns early, and the two text buttons below are
            // disabled.
            PelbevexPrimaryButton("حفظ البيانات وتوثيق الحساب", onClick = ::save, loading = loading)
            if (onLater != null) {
                TextButton(onClick = onLater, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = !loading) { Text("لاحقًا") }
            } else {
                TextButton(onClick = onSignOut, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = !loading) { Text("تسجيل الخروج") }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CompletionDropdown(
    label: String,
    value: String,
    options: List<String>,
    onSelected: (Int) -> Unit
) {
    // Each dropdown keeps its own open or closed state, separate from the other one.
    var expanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { expanded = it },
        modifier = Modifier.padding(bottom = 18.dp)
    ) {
        // The field is read-only with a no-op change handler, so its text only changes when the
        // caller passes a new value after a selection.
        OutlinedTextField(
            value = value,
            onValueChange = {},
            modifier = Modifier.menuAnchor().fillMaxWidth(),
            readOnly = true,
            label = { Text(label) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
            singleLine = true,
            shape = RoundedCornerShape(16.dp)
        )
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Only the index is reported, so the caller must pass options in the same order as the
            // list it indexes into.
            options.forEachIndexed { index, item ->
                DropdownMenuItem(
                    text = { Text(item) },
                    onClick = {
                        onSelected(index)
                        expanded = false
                    }
                )
            }
        }
    }
}

/** نص المدة المتبقية قبل الإقفال. */
fun daysLeftText(days: Int): String = when {
    // Zero and negative values also fall here and get the single-day wording. For example, 2 picks
    // the dual form, 5 picks the 3–10 plural form, and 11 falls to the last branch.
    days <= 1 -> "متبقٍ يوم واحد"
    days == 2 -> "متبقٍ يومان"
    days <= 10 -> "متبقٍ $days أيام"
    else -> "متبقٍ $days يومًا"
}

/** تنبيه داخل التطبيق يذكّر بإكمال بيانات الحساب. */
@Composable
fun AccountCompletionReminder(
    profile: AccountProfile,
    onComplete: () -> Unit,
    onLater: () -> Unit
) {
    // Tapping outside the dialog calls onLater, the same as the "later" button, so dismissing it
    // never counts as completing the profile.
    AlertDialog(
        onDismissRequest = onLater,
        confirmButton = { TextButton(onClick = onComplete) { Text("إكمال البيانات") } },
        dismissButton = { TextButton(onClick = onLater) { Text("لاحقًا") } },
        title = { Text("إكمال بيانات الحساب") },
        text = {
            Text(
                "أكمل بياناتك الشخصية وبيانات نشاطك لتوثيق الحساب واستمراره. ${daysLeftText(profile.daysLeft)}، وبعدها يُقفل الحساب حتى تكتمل البيانات.",
                textAlign = TextAlign.Start
            )
        }
    )
}
