/*
 * Produces candidate base words for an English surface form by undoing regular suffixes, for use
 * as the last fallback in en_look_up. morphology_candidates runs add_strip_candidates on the
 * input, then once more on each first-pass result, so two stacked suffixes can be removed. All
 * guesses land in one ordered list through add, which drops duplicates and strings shorter than
 * two characters. The suffix rules are not exclusive, so a form ending in "ies" also gets the "es"
 * and "s" guesses. en_look_up takes the first candidate that resolves, so earlier rules and
 * earlier guesses within a rule win.
 */
package education.poly.tutor.dictionary

// Internal helpers for morphology.

private val vowels: Set<Char> = setOf('a', 'e', 'i', 'o', 'u')

/**
 * Returns true when the stem, meaning the form minus suffix_length characters, ends in a repeated
 * consonant preceded by a vowel. For "stopped" with suffix_length 2, the stem is "stopp": 'p'
 * equals 'p' and 'o' is a vowel, so the caller also tries "stop". Stems shorter than three
 * characters return false, which keeps the three index reads in range; 'y' counts as a consonant
 * here.
 */
private fun ends_with_doubled_consonant(
    form: String,
    suffix_length: Int,
): Boolean {
    val stem_end_index = form.length - suffix_length
    if (stem_end_index < 3) return false
    val last = form[stem_end_index - 1]
    val second = form[stem_end_index - 2]
    val third = form[stem_end_index - 3]
    if (last != second) return false
    if (last in vowels) return false
    if (third !in vowels) return false
    return true
}

/**
 * Keeps insertion order, which is lookup priority, and uses a linear scan for duplicates.
 */
private fun add(
    candidates: MutableList<String>,
    candidate: String,
) {
    if (candidate.length < 2) return
    if (candidate in candidates) return
    candidates.add(candidate)
}

private fun add_strip_candidates(
    candidates: MutableList<String>,
    form: String,
) {
    // Each rule's minimum n leaves a stem of at least one or two characters, so drop_last never
    // gets a negative end index.
    val n = form.length

    // -ies / -oes / sibilants (-shes/-ches/-xes/-zes/-sses) / -es
    if (form.endsWith(suffix = "ies") && n > 4) {
        // "flies" (n=5) becomes "fl" + "y", giving "fly".
        add(candidates, drop_last(form, n, 3) + "y")
    }
    if (form.endsWith(suffix = "oes") && n > 4) {
        add(candidates, drop_last(form, n, 2))
    }
    if ((
            form.endsWith(suffix = "shes") ||
                form.endsWith(suffix = "ches") ||
                form.endsWith(suffix = "xes") ||
                form.endsWith(suffix = "zes") ||
                form.endsWith(suffix = "sses")
        ) && n > 4
    ) {
        add(candidates, drop_last(form, n, 2))
    }
    // Both guesses are kept because "es" may be part of the stem or the whole suffix: "makes"
    // yields "make" and then "mak".
    if (form.endsWith(suffix = "es") && n > 3) {
        add(candidates, drop_last(form, n, 1))
        add(candidates, drop_last(form, n, 2))
    }

    // Plain -s
    if (form.endsWith(suffix = "s") && n > 2) {
        add(candidates, drop_last(form, n, 1))
    }

    // -ed / -ied / -cked
    if (form.endsWith(suffix = "ied") && n > 4) {
        add(candidates, drop_last(form, n, 3) + "y")
    }
    // Handles stems ending in c that gain a k: "panicked" (n=8) drops three characters to give
    // "panic".
    if (form.endsWith(suffix = "cked") && n > 5) {
        add(candidates, drop_last(form, n, 3))
    }
    if (form.endsWith(suffix = "ed") && n > 3) {
        add(candidates, drop_last(form, n, 1))
        add(candidates, drop_last(form, n, 2))
        // Dropping "ed" from "stopped" leaves "stopp", so a third guess "stop" removes the doubled
        // letter.
        if (ends_with_doubled_consonant(form, 2)) {
            add(candidates, drop_last(form, n, 3))
        }
    }

    // -ying / -cking / -ing
    if (form.endsWith(suffix = "ying") && n > 4) {
        // "dying" (n=5) keeps "d" and adds "ie", giving "die".
        add(candidates, drop_last(form, n, 4) + "ie")
    }
    // "panicking" (n=9) drops four characters to give "panic", matching the -cked rule.
    if (form.endsWith(suffix = "cking") && n > 6) {
        add(candidates, drop_last(form, n, 4))
    }
    if (form.endsWith(suffix = "ing") && n > 4) {
        // The restored-e guess comes first, so "hoping" tries "hope" before "hop".
        add(candidates, drop_last(form, n, 3) + "e")
        add(candidates, drop_last(form, n, 3))
        if (ends_with_doubled_consonant(form, 3)) {
            add(candidates, drop_last(form, n, 4))
        }
    }

    // -iest / -est / -ier / -er
    if (form.endsWith(suffix = "iest") && n > 5) {
        add(candidates, drop_last(form, n, 4) + "y")
    }
    if (form.endsWith(suffix = "est") && n > 4) {
        add(candidates, drop_last(form, n, 3) + "e")
        add(candidates, drop_last(form, n, 3))
        if (ends_with_doubled_consonant(form, 3)) {
            add(candidates, drop_last(form, n, 4))
        }
    }
    if (form.endsWith(suffix = "ier") && n > 4) {
        add(candidates, drop_last(form, n, 3) + "y")
    }
    if (form.endsWith(suffix = "er") && n > 3) {
        add(candidates, drop_last(form, n, 1))
        add(candidates, drop_last(form, n, 2))
        if (ends_with_doubled_consonant(form, 2)) {
            add(candidates, drop_last(form, n, 3))
        }
    }

    // -ily / -ly
    if (form.endsWith(suffix = "ily") && n > 4) {
        add(candidates, drop_last(form, n, 3) + "y")
    }
    if (form.endsWith(suffix = "ly") && n > 3) {
        add(candidates, drop_last(form, n, 2))
    }

    // -iness / -ness
    if (form.endsWith(suffix = "iness") && n > 6) {
        add(candidates, drop_last(form, n, 5) + "y")
    }
    if (form.endsWith(suffix = "ness") && n > 5) {
        add(candidates, drop_last(form, n, 4))
    }

    // Derivational suffixes.
    if (form.endsWith(suffix = "ability") && n > 8) {
        add(candidates, drop_last(form, n, 7) + "e")
        add(candidates, drop_last(form, n, 7))
    }
    if (form.endsWith(suffix = "ibility") && n > 8) {
        add(candidates, drop_last(form, n, 7) + "e")
    }
    if (form.endsWith(suffix = "bility") && n > 7) {
        add(candidates, drop_last(form, n, 6) + "ble")
    }
    if (form.endsWith(suffix = "ity") && n > 4) {
        add(candidates, drop_last(form, n, 3))
        add(candidates, drop_last(form, n, 3) + "e")
    }
    if (form.endsWith(suffix = "able") && n > 5) {
        add(candidates, drop_last(form, n, 4))
        add(candidates, drop_last(form, n, 4) + "e")
    }
    if (form.endsWith(suffix = "ible") && n > 5) {
        add(candidates, drop_last(form, n, 4))
        add(candidates, drop_last(form, n, 4) + "e")
    }
    if (form.endsWith(suffix = "hood") && n > 5) {
        add(candidates, drop_last(form, n, 4))
    }
    if (form.endsWith(suffix = "ship") && n > 5) {
        add(candidates, drop_last(form, n, 4))
    }
    if (form.endsWith(suffix = "ment") && n > 5) {
        add(candidates, drop_last(form, n, 4))
    }
    if (form.endsWith(suffix = "ization") && n > 8) {
        add(candidates, drop_last(form, n, 7) + "ize")
        add(candidates, drop_last(form, n, 7))
    }
    if (form.endsWith(suffix = "isation") && n > 8) {
        add(candidates, drop_last(form, n, 7) + "ise")
        add(candidates, drop_last(form, n, 7))
    }
    // Dropping three characters and adding "e" turns "creation" into "create", while dropping five
    // turns "information" into "inform".
    if (form.endsWith(suffix = "ation") && n > 6) {
        add(candidates, drop_last(form, n, 3) + "e")
        add(candidates, drop_last(form, n, 5))
        add(candidates, drop_last(form, n, 5) + "e")
    }
    if (form.endsWith(suffix = "tion") && n > 5) {
        add(candidates, drop_last(form, n, 4) + "t")
        add(candidates, drop_last(form, n, 3) + "e")
    }
    // "decision" drops four characters to "deci", then the first guess appends "de", giving
    // "decide".
    if (form.endsWith(suffix = "sion") && n > 5) {
        add(candidates, drop_last(form, n, 4) + "de")
        add(candidates, drop_last(form, n, 4) + "d")
        add(candidates, drop_last(form, n, 4) + "se")
        add(candidates, drop_last(form, n, 4))
    }
    // "realistic" yields "realist" and then "realism".
    if (form.endsWith(suffix = "istic") && n > 6) {
        add(candidates, drop_last(form, n, 2))
        add(candidates, drop_last(form, n, 3) + "m")
    }
    // "urgency" drops "cy" and adds "t", giving "urgent".
    if (form.endsWith(suffix = "cy") && n > 4) {
        add(candidates, drop_last(form, n, 2) + "t")
    }
    if (form.endsWith(suffix = "ful") && n > 4) {
        add(candidates, drop_last(form, n, 3))
    }
    if (form.endsWith(suffix = "less") && n > 5) {
        add(candidates, drop_last(form, n, 4))
    }
}

/// Drop the last `count` characters of a surface form.
private fun drop_last(
    form: String,
    n: Int,
    count: Int,
): String = form.substring(startIndex = 0, endIndex = n - count)

/// Candidate headwords for English inflection/derivation lookup.
fun morphology_candidates(form: String): List<String> {
    val candidates = mutableListOf<String>()
    add_strip_candidates(candidates, form)
    // The snapshot fixes the second pass to first-pass results only. Iterating the live list while
    // add_strip_candidates appends to it would throw, and any stems it produced would be stripped
    // again. For "hopelessness", the first pass gives "hopeless" and the second gives "hope".
    val first_pass_snapshot = candidates.toList()
    for (c in first_pass_snapshot) {
        add_strip_candidates(candidates, c)
    }
    return candidates
}
