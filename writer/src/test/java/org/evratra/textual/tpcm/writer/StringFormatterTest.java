/*
 * formatString breaks lines before keywords and closing braces, indents four spaces per open
 * brace, and keeps the spaces around tokens, such as "Types  {".
 */
package org.evratra.textual.tpcm.writer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StringFormatterTest {

    @Test
    void breaksLinesBeforeKeywordsAndIndentsByBraces() {
        assertEquals("repository Types  {\n    datatype Rate DOUBLE \n    failure Crash \n}\n"
                + "resourcetypes  {\n    link Net  {\n        property latency Types::Rate \n    }\n}\n",
                StringFormatter.formatString("repository Types { datatype Rate DOUBLE failure Crash } "
                        + "resourcetypes { link Net { property latency Types::Rate } }"));
    }
}
