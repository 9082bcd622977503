/*
 * Builds two profile screens in Compose: an invite-a-friend page and a static plans list, both
 * wrapped in one shared page shell with a top bar, back handling and a scrolling column. The
 * invite page derives a referral link and a share message from the signed-in user. It then offers
 * them three ways: the system chooser, a row of share targets found among installed packages, or
 * an email draft. Installed targets are looked up once and kept with remember; each becomes a
 * fixed-size bitmap icon plus an optional web fallback URL builder. Local state holds only the
 * typed email and which info dialog is open, while the plans page hands navigation back to its
 * caller.
 */
package com.pelbevex.erp.feature.profile

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas as AndroidCanvas
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material.icons.outlined.WorkspacePremium
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.ui.Screen
import com.pelbevex.erp.ui.theme.PelbevexTone


/**
 * These three values are only interpolated into visible page text. The share message from
 * inviteText writes its percentage as literal text, so it does not follow this constant.
 */
private const val FriendDiscount = 15    // خصم الصديق المدعو عند التسجيل
private const val InviterDiscount = 25   // خصم صاحب الدعوة عند أول اشتراك لصديق
private const val MonthlyCap = 10        // الحد الأقصى للأصدقاء المشتركين شهرياً

// صفحة بسيطة بشريط علوي وزر رجوع ومحتوى عمودي قابل للتمرير
@Composable
private fun PlainPage(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // System back and the toolbar arrow both call the same onBack, so the page has a single exit
    // path.
    BackHandler(onBack = onBack)
    // The bar uses pageGround as both its normal and scrolled color, so it does not change shade
    // when content scrolls under it. The Column applies the scaffold padding before verticalScroll
    // and the 20/8 dp inset inside it, so content scrolls within those gutters and stays clear of
    // the bar.
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text(title, fontSize = 18.sp, fontWeight = FontWeight.SemiBold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Outlined.ArrowBack, "رجوع", tint = MaterialTheme.colorScheme.onSurface)
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = pageGround, scrolledContainerColor = pageGround)
            )
        },
        containerColor = pageGround
    ) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = content
        )
    }
}

// رابط الدعوة: يُلحق رمزاً مرجعياً من أول 8 أحرف/أرقام في معرّف المستخدم
private fun inviteLink(user: AuthUser?): String {
    // Keeps only letters and digits, cuts to 8 and upper-cases the result; for example, id
    // "ab-12_cd34ef" becomes "ab12cd34ef", then "ab12cd34", then "AB12CD34". A null user, or an id
    // with no letters or digits, gives an empty code.
    val code = (user?.id ?: "").filter { it.isLetterOrDigit() }.take(8).uppercase()
    // trimEnd drops a trailing slash from the host part, so joining it to the path never produces
    // a double slash.
    val base = "https://api.zentora.example".trimEnd('/') + "/api/v1/apps/erp/get"
    // With no usable code, the link is returned without any ref query parameter.
    return if (code.isBlank()) base else "$base?ref=$code"
}

/**
 * The message is followed by a newline and the invite link. It is rebuilt on every recomposition
 * of the caller.
 */
private fun inviteText(user: AuthUser?): String =
    "\u062c\u0631\u0651\u0628 Zentora ERP \u0644\u0625\u062f\u0627\u0631\u0629 \u0627\u0644\u0645\u0628\u064a\u0639\u0627\u062a \u0648\u0627\u0644\u0645\u062e\u0632\u0648\u0646 \u0648\u0627\u0644\u062d\u0633\u0627\u0628\u0627\u062a \u0645\u0646 \u0627\u0644\u062c\u0648\u0627\u0644\u060c " +
        "\u0648\u0627\u062d\u0635\u0644 \u0639\u0644\u0649 \u062e\u0635\u0645 15% \u0639\u0644\u0649 \u0623\u0648\u0644 \u0627\u0634\u062a\u0631\u0627\u0643:\n${inviteLink(user)}"

/**
 * The user may be null; the page still works and shares a link without a referral code.
 */
@Composable
fun ShareFriendPage(user: AuthUser?, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Input is capped at 120 characters in onValueChange. Because this is plain remember, the text
    // is kept across recompositions but not across configuration changes.
    var email by remember { mutableStateOf("") }
    // Holds "discounts", "invites" or null. Any non-null value opens the dialog, and every value
    // other than "discounts" shows the invite-history text.
    var sheet by remember { mutableStateOf<String?>(null) }

    val dark = PelbevexTone.dark
    val dim = MaterialTheme.colorScheme.onSurfaceVariant
    val lineC = MaterialTheme.colorScheme.outlineVariant
    val surf = MaterialTheme.colorScheme.surface

    // encInvite is the percent-encoded message used inside web fallback query strings. The plain
    // invite text goes into intents unchanged.
    val invite = inviteText(user)
    val link = inviteLink(user)
    val encInvite = Uri.encode(invite)

    // يفتح رابطاً في التطبيق المحدد إن أُعطي، ويعود للفتح العام
    // إن تعذّر ذلك.
    fun open(uri: String, pkg: String? = null) {
        // setPackage limits resolution to that one app when a package is given.
        val i = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).apply { pkg?.let { setPackage(it) } }
        // startActivity throws when nothing can handle the intent, and runCatching turns that into
        // a failure result. The retry without a package happens only if a package was set, and a
        // second failure is silently dropped.
        if (runCatching { ctx.startActivity(i) }.isFailure) {
            if (pkg != null) runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri))) }
        }
    }

    // Children are laid out top to bottom inside PlainPage's scrolling column, in declaration
    // order.
    PlainPage("شارك مع صديق", onBack) {
        Spacer(Modifier.height(24.dp))
        // رسم ثلاثة صناديق هدايا
        Gifts(Modifier.fillMaxWidth().height(170.dp))
        Spacer(Modifier.height(36.dp))
        Text("\u0627\u0643\u0633\u0628 خصم $InviterDiscount% لكل صديق", fontSize = 26.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(12.dp))
        Text("يحصل صديقك على خصم $FriendDiscount% عند التسجيل، " +
            "وتحصل أنت على خصم $InviterDiscount% من اشتراكك القادم عند أول اشتراك له.",
            fontSize = 16.sp, color = dim, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(10.dp))
        Text("*خلال 30 يومًا من التسجيل، بحد أقصى $MonthlyCap من الأصدقاء المشتركين شهريًا", fontSize = 12.5.sp, color = dim, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(28.dp))

        // زر شارك الرئيسي (لوح مشاركة Android الأصلي: كل التطبيقات حسب ما ثُبّت)
        val navyBtn = if (dark) Color(0xFFEDEDED) else Color(0xFF111111)
        // The button's colors invert with PelbevexTone.dark, giving light-on-dark or dark-on-light.
        val fg = if (dark) Color.Black else Color.White
        // The chooser lets the system list every app that accepts text/plain, independently of the
        // curated row below.
        Button(
            onClick = {
                ctx.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, invite), "مشاركة رابط الدعوة"))
            },
            modifier = Modifier.fillMaxWidth().height(56.dp),
            shape = RoundedCornerShape(26.dp),
            colors = ButtonDefaults.buttonColors(containerColor = navyBtn, contentColor = fg)
        ) { Icon(Icons.Outlined.IosShare, null, modifier = Modifier.size(20.dp)); Spacer(Modifier.width(8.dp)); Text("شارك", fontSize = 19.sp, fontWeight = FontWeight.SemiBold) }

        Spacer(Modifier.height(20.dp))
        // شعارات المنصات المُثبَّتة على هذا الجهاز فقط (تُكتشف ديناميكياً)
        val apps = remember { shareApps(ctx) }
        // The row is rendered only when at least one listed package is installed. It scrolls
        // horizontally when the icons overflow the width.
        if (apps.isNotEmpty()) {
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.Top
            ) {
                // Each tile tries a direct send to its own package first. Only if that fails does
                // it open the platform's web share URL.
                apps.forEach { app ->
                    Column(
                        Modifier.width(64.dp).clickable {
                            // مشاركة مباشرة إلى التطبيق نفسه، وإلا فتح رابط الويب
                            // الخاص بالمنصة إن وُجد
                            val direct = runCatching {
                                // This is ACTION_SEND restricted to the tile's package. It throws
                                // if that app exposes no matching activity.
                                ctx.startActivity(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, invite).setPackage(app.pkg))
                            }
                            // The web builder receives the encoded message and the encoded link.
                            // Entries without a builder do nothing on failure, and open() tries
                            // the URL in a specific package only when one is passed, which it is
                            // not here.
                            if (direct.isFailure) app.web?.let { open(it(encInvite, Uri.encode(link))) }
                        },
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Image(app.icon, app.name, modifier = Modifier.size(52.dp).clip(RoundedCornerShape(14.dp)))
                        Spacer(Modifier.height(6.dp))
                        Text(app.name, color = dim, fontSize = 12.sp, maxLines = 1)
                    }
                }
            }
        }

        Spacer(Modifier.height(22.dp))
        // The two weighted dividers split the leftover width equally, which keeps the label
        // centred between them.
        Row(verticalAlignment = Alignment.CenterVertically) {
            HorizontalDivider(Modifier.weight(1f), color = lineC)
            Text("أو أرسل بريد دعوة إلكتروني", color = dim, fontSize = 14.sp, modifier = Modifier.padding(horizontal = 12.dp))
            HorizontalDivider(Modifier.weight(1f), color = lineC)
        }
        Spacer(Modifier.height(16.dp))
        // شريط البريد مع زر الإرسال بداخله
        val validEmail = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email.trim())
        // The rounded Surface acts as a pill container that holds both the text field and the send
        // button in one row.
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(28.dp), color = surf) {
            Row(Modifier.padding(6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // Transparent container and indicator colors let the surrounding Surface provide
                // the only visible outline. The send button stays disabled until the trimmed text
                // matches the simple pattern of one "@" and a dot after it.
                TextField(
                    value = email, onValueChange = { email = it.take(120) },
                    singleLine = true, placeholder = { Text("name@example.com", fontSize = 13.sp, color = dim, maxLines = 1) },
                    modifier = Modifier.weight(1f),
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent
                    ),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
                )
                // إرسال بريد دعوة عبر تطبيق الإيميل الأصلي
                Button(
                    onClick = {
                        val mail = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:${email.trim()}"))
                            .putExtra(Intent.EXTRA_SUBJECT, "دعوة إلى Zentora ERP")
                            .putExtra(Intent.EXTRA_TEXT, invite)
                        runCatching { ctx.startActivity(mail) }
                    },
                    enabled = validEmail,
                    shape = RoundedCornerShape(22.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = navyBtn, contentColor = fg)
                ) { Icon(Icons.Outlined.IosShare, null, modifier = Modifier.size(16.dp)); Spacer(Modifier.width(6.dp)); Text("إرسال الدعوة") }
            }
        }

        Spacer(Modifier.height(40.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            // Both footer labels only set sheet; the dialog below reads it on the next
            // recomposition.
            Text("خصوماتي", color = dim, fontSize = 15.sp, modifier = Modifier.clickable { sheet = "discounts" }.padding(8.dp))
            Text("|", color = lineC)
            Text("سجل الدعوات", color = dim, fontSize = 15.sp, modifier = Modifier.clickable { sheet = "invites" }.padding(8.dp))
        }
        Spacer(Modifier.height(24.dp))
    }

    // The dialog sits outside PlainPage, so it overlays the whole Scaffold. Dismissing it or
    // pressing the button resets sheet to null, which removes it.
    sheet?.let { kind ->
        AlertDialog(
            onDismissRequest = { sheet = null },
            title = { Text(if (kind == "discounts") "خصوماتي" else "سجل الدعوات") },
            text = {
                Text(
                    if (kind == "discounts")
                        "\u0644\u0627 \u062e\u0635\u0648\u0645\u0627\u062a \u0628\u0639\u062f. \u064a\u064f\u0636\u0627\u0641 \u062e\u0635\u0645\u0643 \u0639\u0646\u062f \u0623\u0648\u0644 \u0627\u0634\u062a\u0631\u0627\u0643 \u0644\u0635\u062f\u064a\u0642 \u062f\u0639\u0648\u062a\u0647\u060c \u0648\u064a\u064f\u0637\u0628\u064e\u0651\u0642 \u0639\u0644\u0649 \u0627\u0634\u062a\u0631\u0627\u0643\u0643 \u0627\u0644\u0642\u0627\u062f\u0645."
                    else "\u0644\u0645 \u064a\u0633\u062c\u0651\u0644 \u0623\u062d\u062f \u0628\u0631\u0627\u0628\u0637 \u062f\u0639\u0648\u062a\u0643 \u0628\u0639\u062f."
                )
            },
            confirmButton = { TextButton(onClick = { sheet = null }) { Text("حسناً") } },
            containerColor = surf
        )
    }
}

// يجمع تطبيقات المشاركة المعروفة المُثبَّتة على الجهاز مع أيقوناتها وروابط الويب البديلة
private fun shareApps(c: Context): List<ShareApp> {
    // W is a local holder for the package, display name and optional builder. The builder takes
    // the encoded message and the encoded link.
    class W(val pkg: String, val name: String, val web: ((String, String) -> String)? = null)
    // List order sets the order of the icon row. Entries without a web builder have no fallback
    // when a direct send fails.
    val wanted = listOf(
        W("com.whatsapp", "واتساب", { t, _ -> "https://wa.me/?text=$t" }),
        W("com.whatsapp.w4b", "واتساب للأعمال", { t, _ -> "https://wa.me/?text=$t" }),
        W("org.telegram.messenger", "تيليجرام", { t, l -> "https://t.me/share/url?url=$l&text=$t" }),
        W("com.twitter.android", "X", { t, _ -> "https://twitter.com/intent/tweet?text=$t" }),
        W("com.facebook.katana", "فيسبوك", { _, l -> "https://www.facebook.com/sharer/sharer.php?u=$l" }),
        W("com.facebook.orca", "ماسنجر"),
        W("com.linkedin.android", "لينكدإن", { _, l -> "https://www.linkedin.com/sharing/share-offsite/?url=$l" }),
        W("com.reddit.frontpage", "ريديت", { _, l -> "https://www.reddit.com/submit?url=$l" }),
        W("com.instagram.android", "إنستغرام"),
        W("com.snapchat.android", "سناب شات"),
    )
    val pm = c.packageManager
    // getApplicationIcon throws for a package that is not installed, and getOrNull turns that into
    // null. mapNotNull then drops it, so only installed apps reach the UI.
    return wanted.mapNotNull { w ->
        val pkg = w.pkg
        val name = w.name
        val web = w.web
        runCatching {
            val d = pm.getApplicationIcon(pkg)
            // Every icon is rendered into a 144 x 144 ARGB bitmap. The drawable is stretched to
            // those bounds whatever its own size, then shown at 52 dp with rounded corners.
            val bmp = Bitmap.createBitmap(144, 144, Bitmap.Config.ARGB_8888)
            val cv = AndroidCanvas(bmp)
            d.setBounds(0, 0, 144, 144)
            d.draw(cv)
            ShareApp(pkg, name, bmp.asImageBitmap(), web)
        }.getOrNull()
    }
}

// زر دائري يعرض علامة ملوّنة
@Composable
private fun Way(mark: String, color: Color, label: String, onClick: () -> Unit) {
    // The clip to CircleShape comes before background and clickable, so both the fill and the
    // ripple are circular.
    Box(
        Modifier
            .size(58.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.7f))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) { Text(mark, fontSize = 22.sp, fontWeight = FontWeight.Bold, color = color) }
}

// ثلاثة صناديق هدايا بأربطة وفيونكات فوق خط أرضية (رسم مختصر)
@Composable
private fun Gifts(modifier: Modifier) {
    // This color is reused for the medium gift's bow and the ground line, so they follow the
    // theme.
    val line = if (PelbevexTone.dark) Color(0xFFEDEDED) else Color(0xFF111111)
    Canvas(modifier) {
        // The drawing uses a 170-unit-tall design grid. u converts those units to pixels, and cx
        // centres everything horizontally.
        val u = size.height / 170f
        val cx = size.width / 2f
        // The ground line sits 8 units above the bottom edge, and each gift stands on it.
        val base = size.height - 8f * u
        // Each gift's top is base minus h. The vertical ribbon starts at 44% of the width and is
        // 12% wide, so its centre is at 50%; the horizontal band starts at 38% of the height and
        // is 10% tall. The two bow ovals are each 28 units wide, spanning bx−30 to bx−2 and bx+2
        // to bx+30, drawn as 5-unit outlines 22 units above the lid.
        fun gift(left: Float, w: Float, h: Float, body: Color, ribbon: Color, bow: Color) {
            val top = base - h
            drawRect(body, topLeft = Offset(left, top), size = Size(w, h))
            drawRect(ribbon, topLeft = Offset(left + 0.44f * w, top), size = Size(0.12f * w, h))
            drawRect(ribbon, topLeft = Offset(left, top + 0.38f * h), size = Size(w, 0.10f * h))
            val bx = left + 0.5f * w
            drawOval(bow, topLeft = Offset(bx - 30f * u, top - 22f * u), size = Size(28f * u, 22f * u), style = Stroke(5f * u))
            drawOval(bow, topLeft = Offset(bx + 2f * u, top - 22f * u), size = Size(28f * u, 22f * u), style = Stroke(5f * u))
        }
        // Later draws cover earlier ones. The large box spans cx−120 to cx+20 and the medium one
        // cx+10 to cx+110, and the small box at cx−20 to cx+40 is drawn last, so it sits in front
        // of both.
        gift(cx - 120f * u, 140f * u, 130f * u, Color(0xFF6B3A26), Color(0xFFE53935), Color(0xFFE53935))
        gift(cx + 10f * u, 100f * u, 105f * u, Color(0xFFF5B83D), Color(0xFFFFF3D6), line)
        gift(cx - 20f * u, 60f * u, 55f * u, Color(0xFFFF6B5A), Color(0xFFFFB3C1), Color(0xFFFFB3C1))
        // خط الأرضية
        drawLine(line, Offset(cx - 135f * u, base), Offset(cx + 125f * u, base), strokeWidth = 4f * u)
    }
}

// صفحة الباقات؛ صف «اشتراكك الحالي» يفتح Subscription
@Composable
fun PlansPage(onBack: () -> Unit, onOpen: (Screen) -> Unit) {
    // Plan is local and used only to fill the static cards below.
    data class Plan(val name: String, val line: String, val points: List<String>)
    val plans = listOf(
        Plan("الأساسية", "لبداية عملك", listOf("المبيعات والمخزون", "مستخدم واحد", "جهاز غير محدود")),
        Plan("الأعمال", "للفرق الصغيرة والمتوسطة", listOf("كل أقسام ERP", "حسابات عمل بنطاق Zentora", "تطبيق الموظفين ونقاط البيع")),
        Plan("المؤسسات", "للشركات متعددة الفروع", listOf("فروع ومستخدمون أكثر", "المحركات والذكاء الاصطناعي", "دعم مخصص")),
    )
    PlainPage("الباقات", onBack) {
        Spacer(Modifier.height(8.dp))
        AccountCard {
            // This is the page's only navigation. It passes the screen to the caller instead of
            // navigating directly.
            AccountRow(Icons.Outlined.WorkspacePremium, "اشتراكك الحالي", onClick = { onOpen(Screen.PlatformCenter("Subscription")) })
        }
        Spacer(Modifier.height(16.dp))
        /**
         * Each plan becomes one card: name, tagline, a check-marked row per point, and a
         * full-width button. The cards are separated by 14 dp of bottom padding.
         */
        plans.forEach { pl ->
            Surface(Modifier.fillMaxWidth().padding(bottom = 14.dp), shape = RoundedCornerShape(22.dp), color = MaterialTheme.colorScheme.surface) {
                Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(pl.name, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text(pl.line, fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    pl.points.forEach { p -> Row(verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Outlined.Check, null, modifier = Modifier.size(18.dp)); Spacer(Modifier.width(8.dp)); Text(p, fontSize = 15.sp) } }
                    OutlinedButton(onClick = {}, modifier = Modifier.fillMaxWidth().padding(top = 6.dp), shape = RoundedCornerShape(12.dp)) { Text("عرض التفاصيل") }
                }
            }
        }
        Text("تفاصيل الباقات وأسعارها تُضاف قريبًا.", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), textAlign = TextAlign.Center)
    }
}
