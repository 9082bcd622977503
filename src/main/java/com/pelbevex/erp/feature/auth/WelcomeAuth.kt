/*
 * Builds the sign-in screens in Compose: a welcome page with Google, Microsoft, email and optional
 * fingerprint entry, an email entry page, and a full-screen waiting overlay. WelcomePage and
 * EmailEntryPage hold no state of their own. Every value comes in as a parameter and every action
 * goes out through a callback, so the caller owns the busy flag, the error messages and the typed
 * email. The shared building blocks (WayButton, GoButton, Field, Notice) take their colors from
 * the private ink, soft, card and line getters, which switch on PelbevexTone.dark and the Material
 * theme. The busy flag disables every sign-in button at once while a request runs.
 */
package com.pelbevex.erp.feature.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.R
import com.pelbevex.erp.feature.common.EmailSuggestBox
import com.pelbevex.erp.ui.theme.PelbevexTone

/** خلفية هادئة بشبكة نقاط باهتة، تتبدّل ألوانها حسب المظهر المظلم. */
fun Modifier.dotGround(): Modifier = this
    .background(if (PelbevexTone.dark) Color(0xFF161718) else Color(0xFFF8F8F6))
    .drawBehind {
        // Spacing and radius are converted from dp to pixels inside the draw scope, so the grid
        // keeps the same physical size at any screen density.
        val spacing = 22.dp.toPx()
        val radius = 1.1.dp.toPx()
        // The dot colors are translucent, so they tint the solid fill that the background modifier
        // painted beneath them.
        val dot = if (PelbevexTone.dark) Color(0x22FFFFFF) else Color(0x1F000000)
        // Rows and columns start half a spacing in from the edge. Where spacing is 22px, a
        // 100px-wide area gets dots at x = 11, 33, 55, 77 and 99.
        var y = spacing / 2f
        // Both loops stop before the far edge, so an area of zero size draws no dots.
        while (y < size.height) {
            var x = spacing / 2f
            while (x < size.width) {
                drawCircle(color = dot, radius = radius, center = Offset(x, y))
                x += spacing
            }
            y += spacing
        }
    }

// ألوان الصفحة: النص من الثيم العام، والبطاقة والخط حسب المظهر المظلم.
private val ink @Composable get() = MaterialTheme.colorScheme.onSurface
/**
 * ink and soft are composable getters over MaterialTheme, so they can only be read during
 * composition. card and line below are plain getters that re-read PelbevexTone.dark on every access.
 */
private val soft @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant
private val card get() = if (PelbevexTone.dark) Color(0xFF242526) else Color.White
private val line get() = if (PelbevexTone.dark) Color(0xFF3A3B3D) else Color(0xFFE3E3E0)

/**
 * زرّ طريقة تسجيل بأيقونتها في بداية السطر ونصه في المنتصف — هيئة واحدة لأزرار
 * المتابعة (بـGoogle / بـ Microsoft / بالبريد).
 */
@Composable
fun WayButton(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
    mark: @Composable () -> Unit,
) {
    val shape = androidx.compose.foundation.shape.RoundedCornerShape(12.dp)
    // line is read here during composition, so the border color follows the dark setting in effect
    // when the button is composed.
    val border = androidx.compose.foundation.BorderStroke(1.dp, line)
    // The onClick overload of Surface makes the whole 52dp card the touch target. When enabled is
    // false, the Surface ignores clicks.
    androidx.compose.material3.Surface(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp),
        enabled = enabled,
        shape = shape,
        color = card,
        border = border,
    ) {
        // The outer Box centers the label across the full padded width, while the 22dp icon box is
        // pinned to the start edge. The label therefore stays centered whatever icon is passed as
        // mark.
        androidx.compose.foundation.layout.Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 18.dp),
            contentAlignment = Alignment.Center,
        ) {
            // الأيقونة في بداية السطر، والنص في المنتصف.
            androidx.compose.foundation.layout.Box(
                modifier = Modifier.align(Alignment.CenterStart).size(22.dp),
                contentAlignment = Alignment.Center,
            ) { mark() }
            Text(
                text,
                color = ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

/** زرّ الفعل الرئيسي (استمرار). */
@Composable
fun GoButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    val shape = androidx.compose.foundation.shape.RoundedCornerShape(12.dp)
    // Enabled and disabled colors are both set for each theme, so the disabled look shown while
    // busy, or while the email is blank, stays readable in dark mode.
    val colors = androidx.compose.material3.ButtonDefaults.buttonColors(
        containerColor = if (PelbevexTone.dark) Color(0xFFEDEDED) else Color(0xFF1A1A1A),
        contentColor = if (PelbevexTone.dark) Color(0xFF111111) else Color.White,
        disabledContainerColor = if (PelbevexTone.dark) Color(0xFF4A4A4A) else Color(0xFF8C8C8A),
        disabledContentColor = if (PelbevexTone.dark) Color(0xFFBDBDBD) else Color.White,
    )
    androidx.compose.material3.Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp),
        enabled = enabled,
        shape = shape,
        colors = colors,
    ) {
        Text(
            text,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** فاصل "أو" بين الطرق الاجتماعية والبريد. */
@Composable
fun OrLine() {
    androidx.compose.foundation.layout.Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start,
    ) {
        // The two dividers each take weight 1f and split the width left after the label equally,
        // which keeps the label in the middle.
        androidx.compose.material3.HorizontalDivider(modifier = Modifier.weight(1f), color = line)
        Text(
            "أو",
            color = soft,
            fontSize = 13.sp,
            modifier = Modifier.padding(horizontal = 12.dp),
        )
        androidx.compose.material3.HorizontalDivider(modifier = Modifier.weight(1f), color = line)
    }
}

/** سطر الشروط أسفل الصفحة: وافق على *شروط الخدمة* الخاصة بنا و*سياسة الخصوصية*. */
@Composable
fun TermsLine() {
    androidx.compose.foundation.layout.Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The link style overrides only color and underline for its ranges. The rest of the text
        // keeps the soft color passed to Text below.
        val link = SpanStyle(color = ink, textDecoration = TextDecoration.Underline)
        val text = buildAnnotatedString {
            append("بالمتابعة، فإنك توافق على ")
            // Each pushStyle is closed by pop right after its phrase, so the underline covers
            // exactly the two linked phrases and none of the plain text after them.
            pushStyle(link); append("شروط الخدمة"); pop()
            append(" الخاصة بنا وتؤكد أنك قد قرأت ")
            pushStyle(link); append("سياسة الخصوصية"); pop()
            append(" الخاصة بنا.")
        }
        Text(
            text,
            color = soft,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp,
        )
        Text(
            "PELBEVEX 2026 ©",
            color = soft,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 2.dp),
        )
    }
}

/** أربعة مربعات ملوّنة بشكل شعار Microsoft. */
@Composable
fun FourSquares(modifier: Modifier) {
    androidx.compose.foundation.Canvas(modifier = modifier) {
        // The gap is 8% of the width and the two squares share the rest. For a 20px canvas, gap =
        // 1.6px and each side s = 9.2px, so the second column and the second row start at 10.8px.
        val gap = size.width * 0.08f
        // Only the width is used, so the four squares fill the canvas only when it is square, as
        // with the 20dp size that WelcomePage passes.
        val s = (size.width - gap) / 2f
        drawRect(Color(0xFFF25022), topLeft = Offset(0f, 0f), size = Size(s, s))
        drawRect(Color(0xFF7FBA00), topLeft = Offset(s + gap, 0f), size = Size(s, s))
        drawRect(Color(0xFF00A4EF), topLeft = Offset(0f, s + gap), size = Size(s, s))
        drawRect(Color(0xFFFFB900), topLeft = Offset(s + gap, s + gap), size = Size(s, s))
    }
}

/** شعار المؤسسة. */
@Composable
fun AppMark(size: Dp) {
    // painterResource loads the company logo drawable, and contentDescription gives screen readers
    // the brand name.
    androidx.compose.foundation.Image(
        painter = androidx.compose.ui.res.painterResource(R.drawable.pelbevex_company_logo),
        contentDescription = "PELBEVEX",
        modifier = Modifier.size(size),
    )
}

/**
 * Lays out the welcome screen as a column at least height tall: logo, greeting, optional notices,
 * the sign-in buttons and the terms line. height sets both the minimum height and the two top
 * spacers, so the layout stretches with it.
 */
@Composable
fun WelcomePage(
    height: Dp,
    busy: Boolean,
    googleError: String?,
    googleUnfinished: Boolean,
    sessionEnded: String?,
    canBiometric: Boolean,
    onCloseNotice: () -> Unit,
    onGoogle: () -> Unit,
    onOther: () -> Unit,
    onBrowser: () -> Unit,
    onEmail: () -> Unit,
    onBiometric: () -> Unit,
    ) {
    // عمود بارتفاعٍ أدنى يساوي height، ومسافاته العلوية نسبةٌ منه بحدٍّ أدنى ثابت.
    androidx.compose.foundation.layout.Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = height),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // This spacer is 16% of height with a 40dp floor. A 700dp height gives 112dp; a 200dp
        // height gives 32dp, which is raised to 40dp.
        androidx.compose.foundation.layout.Spacer(
            Modifier.height((height * 0.16f).coerceAtLeast(40.dp)),
        )
        AppMark(76.dp)
        androidx.compose.foundation.layout.Spacer(Modifier.height(18.dp))
        Text(
            "مرحبا بك في PELBEVEX",
            color = ink,
            fontSize = 27.sp,
            fontWeight = FontWeight.Bold,
            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
        )
        // This spacer is 20% of height with a 48dp floor. A 700dp height gives 140dp; a 200dp
        // height gives 40dp, which is raised to 48dp.
        androidx.compose.foundation.layout.Spacer(
            Modifier.height((height * 0.20f).coerceAtLeast(48.dp)),
        )

        // The session notice sits above all the buttons. It shares onCloseNotice with the Google
        // error, so the caller decides which message a tap clears.
        if (sessionEnded != null) {
            Notice(sessionEnded, onCloseNotice)
            androidx.compose.foundation.layout.Spacer(Modifier.height(12.dp))
        }

        // زرّا Google وMicrosoft، ثم فاصل "أو"، ثم البريد الإلكتروني.
        androidx.compose.foundation.layout.Column(
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Each sign-in button is disabled while busy, so a second sign-in flow cannot start
            // before the first one finishes.
            WayButton(
                text = "متابعة باستخدام Google",
                enabled = !busy,
                onClick = onGoogle,
                mark = { OfficialGoogleBrandMark(modifier = Modifier.size(20.dp)) },
            )
            // The Google error is placed right under the Google button so that it reads as that
            // button's result.
            if (googleError != null) {
                Notice(googleError, onCloseNotice)
            }
            // The browser fallback is a TextButton with no enabled flag, so it stays tappable even
            // while busy.
            if (googleUnfinished) {
                androidx.compose.material3.TextButton(
                    onClick = onBrowser,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                ) { Text("المتابعة في المتصفح") }
            }
            WayButton(
                text = "متابعة باستخدام Microsoft",
                enabled = !busy,
                onClick = onOther,
                mark = { FourSquares(modifier = Modifier.size(20.dp)) },
            )
            // OrLine separates the two provider buttons from the email and fingerprint options
            // below it.
            OrLine()
            WayButton(
                text = "متابعة باستخدام البريد الإلكتروني",
                enabled = !busy,
                onClick = onEmail,
                mark = { Icon(Icons.Filled.Email, contentDescription = null, modifier = Modifier.size(20.dp)) },
            )

            // فتح الجلسة بالبصمة عند توفرها.
            if (canBiometric) {
                // This button appears only when canBiometric is true; otherwise the column ends
                // with the email button.
                WayButton(
                    text = "فتح الجلسة بالبصمة",
                    enabled = !busy,
                    onClick = onBiometric,
                    mark = { Icon(Icons.Filled.Fingerprint, contentDescription = null, modifier = Modifier.size(20.dp)) },
                )
            }
        }

        // TermsLine adds its own 18dp top padding, so no spacer is needed before it.
        TermsLine()
    }
}

/**
 * مسار البريد الإلكتروني: الشعار، ثم حقل البريد وزر الاستمرار ورابط
 * "تواصل مع الدعم".
 */
@Composable
fun EmailEntryPage(
    email: String,
    error: String?,
    busy: Boolean,
    onEmail: (String) -> Unit,
    onContinue: () -> Unit,
    onSupport: () -> Unit,
) {
    // Unlike WelcomePage, this column has no minimum height, so the page is only as tall as its
    // content.
    androidx.compose.foundation.layout.Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        androidx.compose.foundation.layout.Spacer(Modifier.height(24.dp))
        AppMark(64.dp)
        androidx.compose.foundation.layout.Spacer(Modifier.height(18.dp))
        Text(
            "تسجيل الدخول أو التسجيل",
            color = ink,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
        )
        Text(
            "ابدأ العمل مع PELBEVEX",
            color = soft,
            fontSize = 14.sp,
            modifier = Modifier.padding(top = 6.dp, bottom = 26.dp),
        )

        // The same email value and onEmail callback go to both EmailSuggestBox and the Field in
        // its placeholder slot. Both therefore read and write the one value held by the caller.
        EmailSuggestBox(
            value = email,
            company = "",
            onPick = onEmail,
            field = {
                Field(
                    value = email,
                    onValue = onEmail,
                    hint = "أدخل عنوان بريدك الإلكتروني",
                    enabled = !busy,
                    type = KeyboardType.Email,
                    onDone = onContinue,
                )
            },
        )
        // The error text fills the width, so it starts at the field's edge instead of being
        // centered by the column.
        if (error != null) {
            Text(
                error,
                color = MaterialTheme.colorScheme.error,
                fontSize = 12.5.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp),
            )
        }
        androidx.compose.foundation.layout.Spacer(Modifier.height(14.dp))
        // Continue is enabled only when the email is not blank and nothing is busy. isNotBlank
        // treats a value of only spaces as blank.
        GoButton(
            text = "استمرار",
            enabled = email.isNotBlank() && !busy,
            onClick = onContinue,
        )

        androidx.compose.foundation.layout.Spacer(Modifier.height(22.dp))
        // The support prompt is split into two Text nodes in a Row, so only the underlined second
        // part carries the click handler.
        androidx.compose.foundation.layout.Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start,
        ) {
            Text("لا تجد طريقة تسجيل الدخول الخاصة بك؟ ", color = soft, fontSize = 13.sp)
            Text(
                "تواصل مع الدعم",
                color = ink,
                fontSize = 13.sp,
                textDecoration = TextDecoration.Underline,
                modifier = Modifier.clickable(onClick = onSupport),
            )
        }
    }
}

/** حقل إدخال بسطر واحد، يستدعي onDone عند زر الإنهاء في لوحة المفاتيح. */
@Composable
fun Field(
    value: String,
    onValue: (String) -> Unit,
    hint: String,
    enabled: Boolean,
    type: KeyboardType,
    onDone: () -> Unit,
) {
    val shape = androidx.compose.foundation.shape.RoundedCornerShape(12.dp)
    // ImeAction.Done puts a done key on the keyboard, and KeyboardActions sends that key to
    // onDone. singleLine keeps Enter from adding a new line.
    androidx.compose.material3.OutlinedTextField(
        value = value,
        onValueChange = onValue,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 54.dp),
        enabled = enabled,
        placeholder = { Text(hint, color = soft, fontSize = 15.sp) },
        keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(
            keyboardType = type,
            imeAction = androidx.compose.ui.text.input.ImeAction.Done,
        ),
        keyboardActions = androidx.compose.foundation.text.KeyboardActions(
            onDone = { onDone() },
        ),
        singleLine = true,
        shape = shape,
        colors = androidx.compose.material3.OutlinedTextFieldDefaults.colors(
            focusedContainerColor = card,
            unfocusedContainerColor = card,
            disabledContainerColor = card,
            focusedBorderColor = ink.copy(alpha = 0.55f),
            unfocusedBorderColor = line,
        ),
    )
}

/**
 * Shows a message on a translucent error-container card. Tapping anywhere on the card calls
 * onDismiss, and the 0.6 alpha lets the page background show through.
 */
@Composable
private fun Notice(text: String, onDismiss: () -> Unit) {
    val shape = androidx.compose.foundation.shape.RoundedCornerShape(12.dp)
    androidx.compose.material3.Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onDismiss),
        shape = shape,
        color = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.6f),
    ) {
        Text(
            text,
            color = MaterialTheme.colorScheme.onErrorContainer,
            fontSize = 13.sp,
            modifier = Modifier.padding(12.dp),
        )
    }
}

/**
 * Covers the whole parent with a faint dark veil and centers a DotsSquare on it while work is in
 * progress.
 */
@Composable
fun WaitingSquare() {
    // remember keeps one interaction source across recompositions for the empty click handler
    // below.
    val interactions = remember { androidx.compose.foundation.interaction.MutableInteractionSource() }
    androidx.compose.foundation.layout.Box(
        modifier = Modifier
            .fillMaxSize()
            // يحجب الصفحة خلف المربع، وبلا تأثير لمسٍ ليبقى ثابتًا.
            .background(Color.Black.copy(alpha = 0.04f))
            .clickable(
                interactionSource = interactions,
                indication = null,
                onClick = {},
            ),
        contentAlignment = Alignment.Center,
    ) {
        DotsSquare()
    }
}

/** المربع الرمادي المستدير بثلاث نقاط، يظهر في شاشة الانتظار. */
@Composable
fun DotsSquare(size: Dp = 84.dp) {
    // The surface color is fixed rather than taken from the theme, so the square looks the same in
    // light and dark mode.
    androidx.compose.material3.Surface(
        modifier = Modifier.size(size),
        shape = androidx.compose.foundation.shape.RoundedCornerShape(22.dp),
        color = Color(0xE6383838),
    ) {
        androidx.compose.foundation.layout.Box(contentAlignment = Alignment.Center) {
            // The spinner is 80% of the square's size. At the default 84dp it is 67.2dp, which
            // leaves 8.4dp on each side.
            androidx.compose.material3.CircularProgressIndicator(
                modifier = Modifier.size(size * 0.8f),
                color = Color.White.copy(alpha = 0.6f),
                strokeWidth = 3.dp,
            )
            // The Box stacks its children at the center, so the row of dots sits inside the
            // spinning ring.
            androidx.compose.foundation.layout.Row(
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The three 9dp dots do not move. Their rising alpha of 0.55, 0.85 and 1 makes
                // them grow brighter from the first dot to the last in layout order.
                listOf(0.55f, 0.85f, 1f).forEach { alpha ->
                    androidx.compose.foundation.layout.Box(
                        modifier = Modifier
                            .size(9.dp)
                            .background(Color.White.copy(alpha = alpha), androidx.compose.foundation.shape.CircleShape),
                    )
                }
            }
        }
    }
}
