/*
 * Matches an entry's fields against the elements of a parsed view to build autofill results.
 * search fetches the entries that match a search term and turns each one into an AutofillResult
 * through createResult. createResult pairs each view element with the first field whose type
 * matches the element's hint. The two selector functions let callers say how to read an identifier
 * and its identifier type from their own element type.
 */
package net.zetetic.strip.services.autofill;

import java.util.ArrayList;
import java.util.List;

import net.zetetic.strip.core.Func;
import net.zetetic.strip.models.AutofillIdentifierType;
import net.zetetic.strip.models.Entry;
import net.zetetic.strip.models.Field;
import net.zetetic.strip.models.FieldType;
import net.zetetic.strip.repositories.EntryRepository;
import net.zetetic.strip.repositories.FieldRepository;
import timber.log.Timber;

public class AutofillDataSource<TElement> {
    private final String TAG = this.getClass().getSimpleName();
    private final EntryRepository entryRepository;
    private final FieldRepository fieldRepository;

    public AutofillDataSource() {
        this(
                new EntryRepository(),
                new FieldRepository());
    }

    /**
     * The repositories are passed in here, while the no-argument constructor creates default ones.
     */
    public AutofillDataSource(EntryRepository entryRepository, FieldRepository fieldRepository) {
        this.entryRepository = entryRepository;
        this.fieldRepository = fieldRepository;
    }

    public AutofillResult<TElement> createResult(Entry entry, ParsedViewContext<TElement> viewContext, Func<TElement, AutofillIdentifierType> identifierTypeSelectorFunc, Func<TElement, String> identifierSelectorFunc ) {
        AutofillResult<TElement> result = new AutofillResult<>(entry, viewContext.getFocusedViewElement());
        List<Field> fields = this.getFieldsForEntry(entry);
        // Fields are tried in repository order, and the inner loop stops at the first match, so an
        // element gets at most one field; elements with no match are left out of the result. A
        // field is not removed after a match, so it can be paired with several elements.
        for (TElement element: viewContext.getViewElements()) {
            Timber.tag(TAG).d("Attempting to find field match for hint:'%s'", element);
            for (Field field: fields) {
                FieldType fieldType = field.getFieldType();
                String identifier = identifierSelectorFunc.invoke(element);
                AutofillIdentifierType identifierType = identifierTypeSelectorFunc.invoke(element);
                // Fields without a type are skipped.
                if (fieldType != null && fieldType.matchesHint(identifier, identifierType)) {
                    field.setFieldType(fieldType);
                    result.add(element, field);
                    Timber.tag(TAG).d("Match identified hint:%s field type name:%s", identifier, fieldType.name);
                    break;
                }
            }
        }
        return result;
    }

    public List<Field> getFieldsForEntry(Entry entry) {
        // Loads the entry's fields with their field types, which the hint matching in createResult
        // needs.
        return fieldRepository.findByEntryIdIncludingFieldType(entry.id);
    }

    public List<AutofillResult<TElement>> search(ParsedViewContext<TElement> viewContext, String searchTerm, Func<TElement, AutofillIdentifierType> identifierTypeSelectorFunc, Func<TElement, String> identifierSelectorFunc) {
        List<AutofillResult<TElement>> results = new ArrayList<>();
        List<Entry> entries = entryRepository.findByEntryOrFieldForAutofill(searchTerm);
        // Each returned entry yields one result even if none of its fields match; in that case the
        // result's containsMatches is false.
        for(Entry entry: entries) {
            results.add(this.createResult(entry, viewContext, identifierTypeSelectorFunc, identifierSelectorFunc));
        }
        return results;
    }
}
