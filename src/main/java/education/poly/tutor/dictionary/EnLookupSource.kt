package education.poly.tutor.dictionary

/// Provenance for an English lookup hit.
enum class EnLookupSource {
    direct, /// surface form is the headword
    forms_index, /// surface form is a known inflection in `forms_index`
    /**
     * Also covers candidates that resolve to a headword through forms_index.
     */
    morphology, /// resolved via suffix-stripping candidates from `morphology_candidates`
}
