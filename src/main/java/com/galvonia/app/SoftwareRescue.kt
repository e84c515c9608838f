package com.galvonia.app

/** Pure pipeline for the software engine's stream-format rescue. Given a stream URL
 *  we produce the ordered list of URL forms to try, and decide (from how many times
 *  the current form has failed) whether to retry the same form or advance.
 *  The URL rewrite delegates to [StreamVariants]. */
object SoftwareRescue {

    /** All known URL forms for the stream, in [StreamVariants] order, without duplicates. */
    fun formsFor(url: String): List<String> =
        StreamVariants.variantsFor(url).map { it.url }.distinct()

    /** [formsFor] with [hintUrl] promoted to index 0. The hint is used only if it is
     *  non-empty, differs from [baseUrl] and is one of the forms of the same stream;
     *  otherwise the plain [formsFor] order is returned. */
    fun orderedForms(baseUrl: String, hintUrl: String?): List<String> {
        val forms = formsFor(baseUrl)
        if (hintUrl.isNullOrEmpty() || hintUrl == baseUrl) return forms
        // For example, forms [A, B, C] with hint C become [C, A, B]. A hint that is not one of the
        // forms is ignored, not added.
        return if (hintUrl in forms) listOf(hintUrl) + forms.filter { it != hintUrl }
        else forms
    }

    /** What to do after an attempt fails. */
    enum class Step { RETRY_SAME, NEXT_FORM, GIVE_UP }

    /**
     * @param formIndex   0-based index of the form that just failed.
     * @param failuresOnForm how many times this form has failed, including the one
     *        just reported.
     * @param formCount   total number of forms in the ladder.
     * The first form is retried until it has failed more than twice; later forms
     * advance immediately. After the last form we give up.
     */
    fun nextStep(formIndex: Int, failuresOnForm: Int, formCount: Int): Step {
        // Only form 0 gets retries. For example, failures 1 and 2 on form 0 retry, and failure 3
        // advances. On any later form, the first failure advances.
        val maxAttemptsThisForm = if (formIndex == 0) 2 else 0
        return when {
            failuresOnForm <= maxAttemptsThisForm -> Step.RETRY_SAME
            // A formCount of 0 or 1 means there is no next form, so the step is GIVE_UP.
            formIndex + 1 < formCount -> Step.NEXT_FORM
            else -> Step.GIVE_UP
        }
    }
}
