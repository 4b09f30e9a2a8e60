package gt.asistec.toolbox.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionComparatorTest {

    @Test
    void comparesNumericallyPartByPart() {
        assertTrue(VersionComparator.isNewer("1.10.0", "1.9.2"));
        assertFalse(VersionComparator.isNewer("1.9.2", "1.10.0"));
        assertFalse(VersionComparator.isNewer("1.2.0", "1.2.0"));
    }

    @Test
    void missingPartsAndSuffixesCountAsZero() {
        assertFalse(VersionComparator.isNewer("1.2", "1.2.0"));
        assertTrue(VersionComparator.isNewer("1.2.1", "1.2"));
        assertTrue(VersionComparator.isNewer("0.0.1", "0.0.0-dev"));
        assertFalse(VersionComparator.isNewer("0.0.0", "0.0.0-dev"));
    }

    @Test
    void blankCandidateIsNeverNewerAndAnyVersionBeatsNone() {
        assertFalse(VersionComparator.isNewer(null, "1.0.0"));
        assertFalse(VersionComparator.isNewer("", "1.0.0"));
        assertTrue(VersionComparator.isNewer("1.0.0", null));
    }
}
