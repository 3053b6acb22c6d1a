/*
 * Names the stages validate() passes through; the value current when a Throwable is caught is
 * stored in the error result as the failed step. Each constant overrides toString to give a
 * lowercase phrase for messages, while name() still returns the identifier. Declaration order is
 * not execution order: StartInitialSessionTracking runs first but is declared near the end, so
 * ordinal() and compareTo do not reflect progress. The enum is package-private, so only code in
 * this package can refer to it.
 */
package net.zetetic.strip.helpers;

enum IntegrityCheckStep {
    QueryOrphanedEntries {
        @Override
        public String toString() {
            return "query orphaned entries";
        }
    },
    QueryUnfiledCategory {
        @Override
        public String toString() {
            return "query unfiled category";
        }
    },
    UpdateOrphanedEntries {
        @Override
        public String toString() {
            return "update orphaned entries";
        }
    },
    QueryOrphanedFields {
        @Override
        public String toString() {
            return "query orphaned fields";
        }
    },
    QueryOrphanedFieldsEntry {
        @Override
        public String toString() {
            return "query orphaned fields entry";
        }
    },
    UpdateOrphanedFields {
        @Override
        public String toString() {
            return "update orphaned fields";
        }
    },
    QueryFieldsMissingFieldTypes {
        @Override
        public String toString() {
            return "query fields missing field types";
        }
    },
    QueryUnknownFieldType {
        @Override
        public String toString() {
            return "query unknown field type";
        }
    },
    /**
     * This step and IdentifiedUnknownFieldType are alternatives: one is set when the unknown field
     * type must be created, the other when it is found.
     */
    CreatingUnknownFieldType {
        @Override
        public String toString() {
            return "creating unknown field type";
        }
    },
    IdentifiedUnknownFieldType {
        @Override
        public String toString() {
            // The phrase reads "identify" while the constant says Identified, so match on the
            // constant, not the string.
            return "identify unknown field type";
        }
    },
    UpdateFieldsMissingFieldType {
        @Override
        public String toString() {
            return "update fields missing field type";
        }
    },
    QueryEntriesWithNullFavoriteFlag {
        @Override
        public String toString() {
            return "query entries with null favorite flag";
        }
    },
    UpdateEntriesWithNullFavoriteFlag {
        @Override
        public String toString() {
            return "update entries with null favorite flag";
        }
    },
    QueryAllEntries {
        @Override
        public String toString() {
            return "query all entries";
        }
    },
    QueryFieldByEntryId {
        @Override
        public String toString() {
            return "query field by entry id";
        }
    },
    UpdatingFieldsWithInvalidIndices {
        @Override
        public String toString() {
            return "updating fields with invalid indices";
        }
    },
    StopInitialSessionTracking {
        @Override
        public String toString() {
            return "stop initial session tracking";
        }
    },
    RestartSessionTrackingOnExit {
        @Override
        public String toString() {
            return "restart session tracking on exit";
        }
    },
    StartInitialSessionTracking {
        @Override
        public String toString() {
            return "start initial session tracking";
        }
    },
    CorrectingAuditFieldData {
        @Override
        public String toString() {
            return "correct audit field data";
        }
    }
}
