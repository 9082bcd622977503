/*
 * Holds seventeen fixed pick lists, each a read-only List of (key, label) pairs with the short key
 * first and the label second. Each list is its own lazy delegate on the singleton PL. Reading one
 * property builds only that list, once, under the default synchronized lazy lock, and later reads
 * return the same instance. Keys such as "draft", "rejected" and "closed" appear in more than one
 * list, so a key only has meaning together with the list it came from.
 */
package com.pelbevex.erp.data.model

// Lazily built (key, Arabic label) pairs for the feasibility pick lists.
object PL {

    /**
     * Fourteen sector keys with "other" last. Keys are unique within this list, so matching on the
     * first component finds at most one label.
     */
    val FeasibilityModelsSectors: List<Pair<String, String>> by lazy {
        listOf(
            "industry" to "\u0635\u0646\u0627\u0639\u0629",
            "food" to "\u0635\u0646\u0627\u0639\u0627\u062a \u063a\u0630\u0627\u0626\u064a\u0629",
            "agriculture" to
                "\u0632\u0631\u0627\u0639\u0629 \u0648\u062b\u0631\u0648\u0629 \u062d\u064a\u0648\u0627\u0646\u064a\u0629",
            "realestate" to "\u0639\u0642\u0627\u0631 \u0648\u062a\u0637\u0648\u064a\u0631",
            "tourism" to "\u0633\u064a\u0627\u062d\u0629 \u0648\u0636\u064a\u0627\u0641\u0629",
            "health" to "\u0635\u062d\u0629",
            "education" to "\u062a\u0639\u0644\u064a\u0645 \u0648\u062a\u062f\u0631\u064a\u0628",
            "energy" to "\u0637\u0627\u0642\u0629 \u0648\u0645\u064a\u0627\u0647",
            "tech" to "\u062a\u0642\u0646\u064a\u0629 \u0648\u0627\u062a\u0635\u0627\u0644\u0627\u062a",
            "retail" to "\u062a\u062c\u0627\u0631\u0629 \u0648\u062a\u062c\u0632\u0626\u0629",
            "logistics" to
                "\u0646\u0642\u0644 \u0648\u062e\u062f\u0645\u0627\u062a \u0644\u0648\u062c\u0633\u062a\u064a\u0629",
            "services" to "\u062e\u062f\u0645\u0627\u062a",
            "mining" to "\u062a\u0639\u062f\u064a\u0646",
            "other" to "\u0623\u062e\u0631\u0649",
        )
    }

    /**
     * Ten study-type keys. Five of them ("technical", "financial", "operational", "legal",
     * "environmental") are also keys in FeasibilityModelsCategories, but the label strings differ
     * between the two lists, so a lookup must use the list the key came from.
     */
    val FeasibilityModelsStudyTypes: List<Pair<String, String>> by lazy {
        listOf(
            "preliminary" to "\u062f\u0631\u0627\u0633\u0629 \u0645\u0628\u062f\u0626\u064a\u0629",
            "economic" to "\u062c\u062f\u0648\u0649 \u0627\u0642\u062a\u0635\u0627\u062f\u064a\u0629",
            "financial" to "\u062c\u062f\u0648\u0649 \u0645\u0627\u0644\u064a\u0629",
            "marketing" to
                "\u062f\u0631\u0627\u0633\u0629 \u0633\u0648\u0642\u064a\u0629 \u0648\u062a\u0633\u0648\u064a\u0642\u064a\u0629",
            "technical" to
                "\u062f\u0631\u0627\u0633\u0629 \u0641\u0646\u064a\u0629 \u0648\u0647\u0646\u062f\u0633\u064a\u0629",
            "operational" to
                "\u062f\u0631\u0627\u0633\u0629 \u062a\u0634\u063a\u064a\u0644\u064a\u0629 \u0648\u0625\u062f\u0627\u0631\u064a\u0629",
            "legal" to
                "\u062f\u0631\u0627\u0633\u0629 \u0642\u0627\u0646\u0648\u0646\u064a\u0629 \u0648\u062a\u0646\u0638\u064a\u0645\u064a\u0629",
            "environmental" to
                "\u062f\u0631\u0627\u0633\u0629 \u0628\u064a\u0626\u064a\u0629 \u0648\u0627\u062c\u062a\u0645\u0627\u0639\u064a\u0629",
            "bankable" to
                "\u062f\u0631\u0627\u0633\u0629 \u0628\u0646\u0643\u064a\u0629 \u0644\u0644\u062a\u0645\u0648\u064a\u0644",
            "review" to
                "\u0645\u0631\u0627\u062c\u0639\u0629 \u0648\u062a\u062f\u0642\u064a\u0642 \u062f\u0631\u0627\u0633\u0629",
        )
    }

    /**
     * Only two statuses, so any stored value other than "draft" or "final" has no label here. The
     * same "draft" key also appears in the engagement and opportunity status lists.
     */
    val FeasibilityStudiesFsStudyStatuses: List<Pair<String, String>> by lazy {
        listOf(
            "draft" to "\u0645\u0633\u0648\u062f\u0627\u062a",
            "final" to "\u0646\u0647\u0627\u0626\u064a\u0629",
        )
    }

    /**
     * Positions in a List are stable: index 0 is "capex" and index 4 is "staff". Reordering these
     * entries shifts every index after the moved one.
     */
    val FeasibilityModelsLineSections: List<Pair<String, String>> by lazy {
        listOf(
            "capex" to "\u062a\u0643\u0627\u0644\u064a\u0641 \u0627\u0633\u062a\u062b\u0645\u0627\u0631\u064a\u0629",
            "revenue" to "\u0625\u064a\u0631\u0627\u062f\u0627\u062a",
            "fixed" to
                "\u062a\u0643\u0627\u0644\u064a\u0641 \u062a\u0634\u063a\u064a\u0644 \u062b\u0627\u0628\u062a\u0629 (\u0633\u0646\u0648\u064a\u0629)",
            "variable" to
                "\u062a\u0643\u0627\u0644\u064a\u0641 \u0645\u062a\u063a\u064a\u0631\u0629 (% \u0645\u0646 \u0627\u0644\u0625\u064a\u0631\u0627\u062f)",
            "staff" to
                "\u0631\u0648\u0627\u062a\u0628 \u0627\u0644\u0639\u0627\u0645\u0644\u064a\u0646 (\u0634\u0647\u0631\u064a\u064b\u0627)",
        )
    }

    /**
     * Seven category keys. "market" and "political" are the only two not also found in
     * FeasibilityModelsStudyTypes.
     */
    val FeasibilityModelsCategories: List<Pair<String, String>> by lazy {
        listOf(
            "market" to "\u0633\u0648\u0642\u064a\u0629",
            "technical" to "\u0641\u0646\u064a\u0629",
            "financial" to "\u0645\u0627\u0644\u064a\u0629",
            "operational" to "\u062a\u0634\u063a\u064a\u0644\u064a\u0629",
            "legal" to
                "\u0642\u0627\u0646\u0648\u0646\u064a\u0629 \u0648\u062a\u0646\u0638\u064a\u0645\u064a\u0629",
            "environmental" to "\u0628\u064a\u0626\u064a\u0629",
            "political" to
                "\u0633\u064a\u0627\u0633\u064a\u0629 \u0648\u0627\u0642\u062a\u0635\u0627\u062f\u064a\u0629 \u0643\u0644\u064a\u0629",
        )
    }

    /**
     * Four kind keys. Because the delegate is lazy, this list is not allocated until its first
     * read. The first reading thread builds it while any concurrent readers wait.
     */
    val FeasibilityModelsExpertKinds: List<Pair<String, String>> by lazy {
        listOf(
            "office" to "\u0645\u0643\u062a\u0628 \u062f\u0631\u0627\u0633\u0627\u062a \u062c\u062f\u0648\u0649",
            "firm" to "\u0634\u0631\u0643\u0629 \u0627\u0633\u062a\u0634\u0627\u0631\u064a\u0629",
            "expert" to "\u062e\u0628\u064a\u0631 \u0645\u0633\u062a\u0642\u0644",
            "auditor" to
                "\u0645\u0631\u0627\u062c\u0639 \u0648\u0645\u062f\u0642\u0642 \u062f\u0631\u0627\u0633\u0627\u062a",
        )
    }

    /**
     * Four statuses. The "rejected" here is a separate entry from the "rejected" key in
     * FeasibilityModelsVerdicts, and each has its own label.
     */
    val FeasibilityMarketFsExpertStatuses: List<Pair<String, String>> by lazy {
        listOf(
            "pending" to "\u0628\u0627\u0646\u062a\u0638\u0627\u0631 \u0627\u0644\u0627\u0639\u062a\u0645\u0627\u062f",
            "verified" to "\u0645\u0639\u062a\u0645\u062f\u0648\u0646",
            "rejected" to "\u0645\u0631\u0641\u0648\u0636\u0648\u0646",
            "suspended" to "\u0645\u0648\u0642\u0648\u0641\u0648\u0646",
        )
    }

    /**
     * Keys are two-letter ISO 639-1 language codes, eight in all, with "ar" first. A code not
     * listed, such as "it", finds no entry.
     */
    val FeasibilityModelsLanguages: List<Pair<String, String>> by lazy {
        listOf(
            "ar" to "\u0627\u0644\u0639\u0631\u0628\u064a\u0629",
            "en" to "\u0627\u0644\u0625\u0646\u062c\u0644\u064a\u0632\u064a\u0629",
            "fr" to "\u0627\u0644\u0641\u0631\u0646\u0633\u064a\u0629",
            "tr" to "\u0627\u0644\u062a\u0631\u0643\u064a\u0629",
            "es" to "\u0627\u0644\u0625\u0633\u0628\u0627\u0646\u064a\u0629",
            "de" to "\u0627\u0644\u0623\u0644\u0645\u0627\u0646\u064a\u0629",
            "zh" to "\u0627\u0644\u0635\u064a\u0646\u064a\u0629",
            "ur" to "\u0627\u0644\u0623\u0631\u062f\u064a\u0629",
        )
    }

    /**
     * Five request statuses. "cancelled" is also a key in the engagement list, and "closed" is
     * also a key in the opportunity list.
     */
    val FeasibilityMarketFsRequestStatuses: List<Pair<String, String>> by lazy {
        listOf(
            "open" to "\u0645\u0641\u062a\u0648\u062d\u0629",
            "evaluating" to "\u0642\u064a\u062f \u0627\u0644\u0645\u0642\u0627\u0631\u0646\u0629",
            "awarded" to "\u062a\u0645\u062a \u062a\u0631\u0633\u064a\u062a\u0647\u0627",
            "closed" to "\u0645\u063a\u0644\u0642\u0629",
            "cancelled" to "\u0645\u0644\u063a\u0627\u0629",
        )
    }

    /**
     * Six engagement statuses, the longest status list here. The Pairs sit in a List exposed as
     * read-only, so changing a label means editing this declaration.
     */
    val FeasibilityMarketFsEngagementStatuses: List<Pair<String, String>> by lazy {
        listOf(
            "draft" to "\u0645\u0633\u0648\u062f\u0627\u062a",
            "sent" to
                "\u0628\u0627\u0646\u062a\u0638\u0627\u0631 \u0627\u0644\u062a\u0648\u0642\u064a\u0639",
            "active" to "\u0633\u0627\u0631\u064a\u0629",
            "completed" to "\u0645\u0643\u062a\u0645\u0644\u0629",
            "terminated" to "\u0645\u0641\u0633\u0648\u062e\u0629",
            "cancelled" to "\u0645\u0644\u063a\u0627\u0629",
        )
    }

    /**
     * "onsite" and "site" are distinct keys that differ only by a prefix, so matching must compare
     * whole strings, never prefixes or substrings.
     */
    val FeasibilityModelsMeetingModes: List<Pair<String, String>> by lazy {
        listOf(
            "online" to "\u0627\u062c\u062a\u0645\u0627\u0639 \u0645\u0631\u0626\u064a",
            "onsite" to "\u062d\u0636\u0648\u0631\u064a",
            "phone" to "\u0647\u0627\u062a\u0641\u064a",
            "site" to
                "\u0632\u064a\u0627\u0631\u0629 \u0645\u0648\u0642\u0639 \u0627\u0644\u0645\u0634\u0631\u0648\u0639",
        )
    }

    /**
     * Three verdict keys and no fallback entry. Any key other than approved, conditional or
     * rejected finds no label.
     */
    val FeasibilityModelsVerdicts: List<Pair<String, String>> by lazy {
        listOf(
            "approved" to
                "\u0645\u0639\u062a\u0645\u062f\u0629 \u0648\u0642\u0627\u0628\u0644\u0629 \u0644\u0644\u062a\u0645\u0648\u064a\u0644",
            "conditional" to
                "\u0645\u0642\u0628\u0648\u0644\u0629 \u0628\u0645\u0644\u0627\u062d\u0638\u0627\u062a",
            "rejected" to
                "\u062a\u062d\u062a\u0627\u062c \u0625\u0639\u0627\u062f\u0629 \u0625\u0639\u062f\u0627\u062f",
        )
    }

    /**
     * The declared type only requires pairs of strings. Nothing checks that keys are unique, so a
     * duplicate added here would compile, and a first-match lookup would return the earlier entry.
     */
    val FeasibilityModelsInstruments: List<Pair<String, String>> by lazy {
        listOf(
            "equity" to "\u062d\u0635\u0629 \u0645\u0644\u0643\u064a\u0629",
            "partnership" to "\u0634\u0631\u0627\u0643\u0629 \u062a\u0634\u063a\u064a\u0644\u064a\u0629",
            "loan" to "\u0642\u0631\u0636 / \u062a\u0645\u0648\u064a\u0644",
            "islamic" to
                "\u062a\u0645\u0648\u064a\u0644 \u0625\u0633\u0644\u0627\u0645\u064a (\u0645\u0631\u0627\u0628\u062d\u0629\u060c \u0625\u062c\u0627\u0631\u0629)",
            "grant" to "\u0645\u0646\u062d\u0629 \u0623\u0648 \u062f\u0639\u0645",
        )
    }

    /**
     * "published" is declared ahead of "draft". Anything shown in list order therefore lists
     * published first.
     */
    val FeasibilityMarketFsOpportunityStatuses: List<Pair<String, String>> by lazy {
        listOf(
            "published" to "\u0645\u0646\u0634\u0648\u0631\u0629",
            "draft" to "\u0645\u0633\u0648\u062f\u0627\u062a",
            "funded" to "\u0645\u0645\u0648\u0651\u0644\u0629",
            "closed" to "\u0645\u063a\u0644\u0642\u0629",
        )
    }

    /**
     * Three role keys. None of them is shared with FeasibilityModelsMemberKinds, so a role value
     * and a kind value cannot collide.
     */
    val FeasibilityModelsMemberRoles: List<Pair<String, String>> by lazy {
        listOf(
            "owner" to "\u0635\u0627\u062d\u0628 \u0645\u0634\u0631\u0648\u0639",
            "investor" to "\u0645\u0633\u062a\u062b\u0645\u0631",
            "funder" to "\u062c\u0647\u0629 \u062a\u0645\u0648\u064a\u0644",
        )
    }

    /**
     * Five kind keys, from index 0 "individual" through index 4 "government".
     */
    val FeasibilityModelsMemberKinds: List<Pair<String, String>> by lazy {
        listOf(
            "individual" to "\u0641\u0631\u062f",
            "company" to "\u0634\u0631\u0643\u0629",
            "fund" to "\u0635\u0646\u062f\u0648\u0642 \u0627\u0633\u062a\u062b\u0645\u0627\u0631",
            "bank" to
                "\u0628\u0646\u0643 \u0623\u0648 \u0645\u0624\u0633\u0633\u0629 \u062a\u0645\u0648\u064a\u0644",
            "government" to
                "\u062c\u0647\u0629 \u062d\u0643\u0648\u0645\u064a\u0629 \u0623\u0648 \u062a\u0646\u0645\u0648\u064a\u0629",
        )
    }

    /**
     * Five ledger-filter keys. Like every other list, this one is built only when this property is
     * read, so reading it never creates any other list in PL.
     */
    val FeasibilityMarketFsLedgerFilters: List<Pair<String, String>> by lazy {
        listOf(
            "charge" to
                "\u062a\u0645\u0648\u064a\u0644 \u0645\u0631\u062d\u0644\u0629 (\u0645\u062d\u062c\u0648\u0632)",
            "release" to "\u0625\u0641\u0631\u0627\u062c \u0644\u0644\u062e\u0628\u064a\u0631",
            "refund" to "\u0627\u0633\u062a\u0631\u062f\u0627\u062f",
            "payout" to "\u0635\u0631\u0641 \u0645\u0633\u062a\u062d\u0642\u0627\u062a",
            "listing" to "\u0631\u0633\u0648\u0645 \u0646\u0634\u0631 \u0641\u0631\u0635\u0629",
        )
    }
}
