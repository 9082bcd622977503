/*
 * Renders a product page's question-and-answer area and the dialog for posting a new question,
 * using Jetpack Compose. ProductQuestionsSection receives an already-loaded list and a loading
 * flag, and it hands the ask action back to its caller through onAsk. Its only local state is an
 * expand toggle, and each entry is drawn by ProductQuestionCard. AskProductQuestionDialog holds
 * the draft text itself. It reports either a sign-in request or the trimmed text through its
 * callbacks, so dismissing and submitting are left to the caller.
 */
package com.pelbevex.storefront.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelbevex.storefront.model.StoreProductQuestion

/**
 * Product Q&A block: a heading, an "Ask a question" button, and the answered
 * questions (first four, with a toggle to show all when there are more).
 */
@Composable
fun ProductQuestionsSection(
    questions: List<StoreProductQuestion>,
    loading: Boolean,
    onAsk: () -> Unit
) {
    // showAll is keyed on questions, so a new list instance resets the section to its collapsed
    // view instead of carrying over an earlier expansion.
    var showAll by remember(questions) { mutableStateOf(false) }
    // With 10 questions and showAll false, visible holds indices 0 to 3. When there are four or
    // fewer questions, take(4) returns the whole list.
    val visible = if (showAll) questions else questions.take(4)
    Surface(modifier = Modifier.fillMaxWidth(), color = Color.White) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("أسئلة وأجوبة العملاء", color = StoreAmazon.Ink, fontWeight = FontWeight.ExtraBold, fontSize = 19.sp)
            Text("لديك سؤال؟ يجيبك المتجر ويظهر الجواب هنا للجميع.", color = StoreAmazon.Muted, fontSize = 12.5.sp)
            AmazonCtaButton(
                text = "اطرح سؤالًا",
                kind = AmazonCtaKind.Secondary,
                onClick = onAsk,
                modifier = Modifier.fillMaxWidth(),
                height = 42.dp
            )
            HorizontalDivider(color = StoreAmazon.Hairline.copy(alpha = 0.6f))

            // Loading takes priority over content. While loading is true, two fixed-height
            // placeholders are shown even if questions is non-empty, and the empty-state text
            // appears only once loading ends with an empty list.
            if (loading) {
                repeat(2) { SkeletonBox(modifier = Modifier.fillMaxWidth().height(56.dp), shape = RoundedCornerShape(8.dp)) }
            } else if (questions.isEmpty()) {
                Text("لا توجد أسئلة مُجاب عنها بعد. كن أول من يسأل.", color = StoreAmazon.Muted, fontSize = 13.sp)
            } else {
                visible.forEachIndexed { index, question ->
                    ProductQuestionCard(question)
                    // Dividers go only between cards, so four visible cards get three dividers and
                    // a single card gets none.
                    if (index != visible.lastIndex) HorizontalDivider(color = StoreAmazon.Hairline.copy(alpha = 0.5f))
                }
                // The toggle is tested against the full list size, not visible, so it stays
                // available after expanding. Its collapsed label shows the total count, for
                // example 10 rather than 4.
                if (questions.size > 4) {
                    Text(
                        text = if (showAll) "عرض أقل" else "عرض كل الأسئلة (${questions.size})",
                        color = StoreAmazon.Link,
                        fontSize = 14.sp,
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .clickable { showAll = !showAll }
                            .padding(4.dp)
                    )
                }
            }
        }
    }
}

@Composable
private fun ProductQuestionCard(question: StoreProductQuestion) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Text("س: ", color = StoreAmazon.Ink, fontWeight = FontWeight.Bold, fontSize = 14.sp)
            Text(question.question, color = StoreAmazon.Ink, fontWeight = FontWeight.Bold, fontSize = 14.sp)
        }
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Text("ج: ", color = StoreAmazon.Ink, fontWeight = FontWeight.Bold, fontSize = 14.sp)
            Text(question.answer, color = StoreAmazon.Ink, fontSize = 14.sp)
        }
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // The asker's displayName is shown next to a fixed attribution of the answer to the
            // store, so no per-question answerer field is read.
            Text("سأل: ${question.displayName}", color = StoreAmazon.Muted, fontSize = 11.5.sp)
            Text("  ·  أجاب: المتجر", color = StoreAmazon.Muted, fontSize = 11.5.sp)
        }
    }
}

/** Dialog for posting a question; asks the user to sign in first when signed out. */
@Composable
fun AskProductQuestionDialog(
    signedIn: Boolean,
    onSignIn: () -> Unit,
    onDismiss: () -> Unit,
    onSubmit: (String) -> Unit
) {
    // The draft is remembered without a key, so it survives recompositions while the dialog stays
    // shown and is discarded when the dialog leaves composition.
    var text by remember { mutableStateOf("") }
    // The confirm button serves two roles. When signed out, it is always enabled and calls
    // onSignIn. When signed in, it is enabled only once the trimmed text has at least 5
    // characters, so "  abc  " stays disabled, and onSubmit receives the trimmed string.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("طرح سؤال على صفحة المنتج", fontWeight = FontWeight.ExtraBold) },
        text = {
            if (!signedIn) {
                Text("سجّل دخولك لتطرح سؤالًا؛ يصلك الجواب هنا على صفحة المنتج.", color = StoreAmazon.Muted)
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedTextField(
                        value = text,
                        onValueChange = { if (it.length <= 500) text = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("مثال: ما الضمان وهل يشمل خارج مدينتي؟") },
                        minLines = 3
                    )
                    // The counter shows the untrimmed length, so it can read higher than the
                    // length that the 5-character check and onSubmit use.
                    Text("${text.length}/500", color = StoreAmazon.Muted, fontSize = 11.sp)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    if (!signedIn) onSignIn() else onSubmit(text.trim())
                },
                modifier = Modifier.height(44.dp),
                enabled = !signedIn || text.trim().length >= 5,
                shape = RoundedCornerShape(50),
                colors = ButtonDefaults.buttonColors(
                    containerColor = StoreAmazon.Yellow,
                    contentColor = StoreAmazon.Ink,
                    disabledContainerColor = StoreAmazon.Chip,
                    disabledContentColor = StoreAmazon.Muted
                )
            ) {
                // The label uses the same signedIn test as onClick, so the button's text always
                // matches the action it performs.
                Text(if (!signedIn) "تسجيل الدخول" else "إرسال", fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.height(44.dp)) {
                // Cancel calls the same onDismiss as a tap outside the dialog. The draft is not
                // cleared here; it goes away only when the caller removes the dialog.
                Text("إلغاء")
            }
        }
    )
}
