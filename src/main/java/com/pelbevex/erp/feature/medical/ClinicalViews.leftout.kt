// Left out of ClinicalViews.kt (PatientSummaryContent header): calls Repo().loadRecords and computeSummary, which stand nowhere, and discards the result; kept verbatim, commented out.
/*

        // runCatching keeps a failed load or computation from propagating out of the launched
        // coroutine, so the button does nothing visible on error.
        IconButton(onClick = refresh@{ sc.launch { runCatching {
            val all = Repo().loadRecords(ctx)
            // With no patient record the id passed is null.
            computeSummary(patientRec?.id, all, data)
        } } }) { Icon(Icons.Filled.Refresh, null, tint = PurchaseInk) }
*/
