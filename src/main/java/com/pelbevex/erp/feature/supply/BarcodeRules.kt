/*
 * Accepts or rejects a barcode string for one symbology, returning Checked or null. check cleans
 * the text, then applies length, character and repeated-digit rules. GTIN families also need a
 * correct mod-10 digit from gtin, and UPC-E needs expansion by upcEToA first.
 */
package com.pelbevex.erp.feature.supply

object BarcodeRules {

    fun check(raw: String?, symbology: Symbology): Checked? {
        // حذف محارف التحكم مع إبقاء فاصل GS (0x1D) المستعمل بين حقول GS1.
        val v = raw?.trim()?.filter { it.code >= 32 || it == '\u001D' } ?: return null
        if (v.isEmpty() || v.length > 4000) return null
        return when (symbology) {
            // sameDigit rejects runs such as thirteen zeros, which would otherwise pass gtin
            // because a zero sum gives check digit 0.
            Symbology.EAN_13 ->
                if (v.length == 13 && digits(v) && gtin(v) && !sameDigit(v)) Checked(v, 2) else null
            Symbology.UPC_A ->
                if (v.length == 12 && digits(v) && gtin(v) && !sameDigit(v)) Checked(v, 2) else null
            Symbology.EAN_8 ->
                if (v.length == 8 && digits(v) && gtin(v) && !sameDigit(v)) Checked(v, 3) else null
            Symbology.UPC_E ->
                if (v.length == 8 && digits(v) && (v[0] == '0' || v[0] == '1')) {
                    val normalized = upcEToA(v) ?: return null
                    // The checksum runs on the 12-digit expansion, but Checked receives the
                    // original 8-digit value.
                    if (gtin(normalized) && !sameDigit(v)) Checked(v, 3) else null
                } else if (v.length in 6..7 && digits(v) && !sameDigit(v)) Checked(v, 4) else null
            Symbology.ITF ->
                if (!digits(v) || v.length % 2 != 0 || sameDigit(v)) null
                // طولا 14 و16 (GTIN) يُشترط فيهما صحة خانة التحقق.
                else if (v.length == 14 || v.length == 16) { if (gtin(v)) Checked(v, 2) else null }
                else if (v.length >= 6) Checked(v, 4) else null
            Symbology.CODE_128 ->
                if (v.length >= 3) Checked(v, 2) else null
            Symbology.CODE_39, Symbology.CODE_93 -> {
                val ok = v.length >= 4 && v.all { c -> c.isLetterOrDigit() || c in "-. $/+%" } && !sameDigit(v)
                if (ok) Checked(v, 3) else null
            }
            Symbology.CODABAR -> {
                // إزالة محارف البدء/التوقف A-D من الطرفين قبل الفحص.
                val core = v.trim('A', 'B', 'C', 'D', 'a', 'b', 'c', 'd')
                // trim strips any number of start/stop letters from both ends, and the stripped
                // core is what Checked receives.
                val ok = core.length >= 5 && core.all { it.isDigit() || it in "-\$:/.+" } && !sameDigit(core)
                if (ok) Checked(core, 3) else null
            }
            Symbology.QR, Symbology.DATA_MATRIX,
            Symbology.PDF417, Symbology.AZTEC ->
                Checked(v, 2)
        }
    }

    /** GS1 mod-10: من اليمين بعد خانة التحقق، أوزان x3 ثم x1 بالتناوب. */
    fun gtin(code: String): Boolean {
        if (code.length < 8 || !digits(code)) return false
        var sum = 0
        for (i in 0 until code.length - 1) {
            // i walks leftward from the digit before the check digit, so i = 0 gets weight 3.
            // Example 40170725: 2·3 + 7 + 0·3 + 7 + 1·3 + 0 + 4·3 = 35, and (10 − 5) % 10 = 5
            // matches.
            val digit = code[code.length - 2 - i] - '0'
            sum += if (i % 2 == 0) digit * 3 else digit
        }
        return (10 - sum % 10) % 10 == (code.last() - '0')
    }

    /** توسيع UPC-E إلى UPC-A قبل حساب الخانة الأخيرة. */
    fun upcEToA(e: String): String? {
        if (e.length != 8 || !digits(e)) return null
        val ns = e[0]
        val d = e.substring(1, 7)
        val check = e[7]
        // d[5] decides where the zeros go. Example 01234565: d is 123456 and d[5] = 6 falls to
        // else, giving 0 + 1234500006 + 5 = 012345000065.
        val body = when (d[5]) {
            '0', '1', '2' -> "" + d[0] + d[1] + d[5] + "0000" + d[2] + d[3] + d[4]
            '3' -> "" + d[0] + d[1] + d[2] + "00000" + d[3] + d[4]
            '4' -> "" + d[0] + d[1] + d[2] + d[3] + "00000" + d[4]
            else -> "" + d[0] + d[1] + d[2] + d[3] + d[4] + "0000" + d[5]
        }
        return "" + ns + body + check
    }

    private fun digits(s: String) = s.isNotEmpty() && s.all { it in '0'..'9' }
    private fun sameDigit(s: String) = s.length > 1 && s.all { it == s[0] }

}
