/*
 * Reflows flat, single-line TPCM text into indented lines: regex passes break lines before
 * keywords and arrow expressions and rejoin provides and alloc with their arrow, then a character
 * pass indents four spaces per open brace, and lines left holding only whitespace are dropped.
 */
package org.evratra.textual.tpcm.writer;

public class StringFormatter {

    public static String formatString(String input) {
        // List of keywords that need to be placed on a new line
        String[] keywords = { "repository", "datatype", "failure", "resourcetypes", "interface", "type", "entity", "processing",
                              "link", "internal", "mapping", "resourceenvironment", "container", "system", "assembly", "allocation", "alloc",
                              "component", "provides", "requires", "seff", "operation", "raises", "property", "op" };

        // Put a newline before each keyword not already preceded by one
        for (String keyword : keywords) {
            // The lookbehind skips keywords already at a line start, and the word boundaries stop
            // partial matches, so op is not split out of operation; for example "{ datatype
            // Integer" becomes "{ \ndatatype Integer".
            input = input.replaceAll("(?<!\\n)\\b" + keyword + "\\b", "\n" + keyword);
        }
        
        
        // Case where keywords and arrows are on the same line:
        input = input.replaceAll("(?<!\\n)(\\S+\\s*->\\s*\\S+)", "\n$1");
        
        // Join provides and alloc back onto one line with the following arrow expression
        input = input.replaceAll("(provides|alloc)(.*?)\\n(\\s*\\S+\\s*->\\s*\\S+)", "$1$2 $3");
        
        // Format indentation based on braces
        StringBuilder formatted = new StringBuilder();
        
        // Count of currently open braces; surplus closing braces can make it negative, which then
        // adds no indentation.
        int indentLevel = 0;
        // Set after each emitted break so that the next character that is not a brace or newline
        // is preceded by indentation.
        boolean newLine = false;

        // Iterate over the characters of the input
        for (char c: input.toCharArray()) {
            
            if (c == '{') {
            	
                // Traced on "Types { \ndatatype": the brace gives "Types  {\n", the space after it
                // becomes a whitespace-only line removed at the end, and datatype starts one level
                // deeper.
                formatted.append(" {\n");
                indentLevel++;
                newLine = true;
            }
            else if (c == '}') {
                // The closing brace sits on its own line at the reduced level; if the text before
                // it already ended in a newline, the resulting empty line is removed by the final
                // pass.
                formatted.append("\n");
                indentLevel--;
                addIndentation(formatted, indentLevel);
                formatted.append("}\n");
                newLine = true;
            }
            
            else if (c == '\n') {
                formatted.append("\n");
                newLine = true;
            }
            
            else {
            	
                if (newLine) {
                    addIndentation(formatted, indentLevel);
                    newLine = false;
                }
                formatted.append(c);
            }
        }
        
        // Remove blank lines
		return formatted.toString().replaceAll("(?m)^[ \t]*\r?\n", "");
    }

    /**
     * Four spaces per level; zero or negative levels add nothing.
     */
    private static void addIndentation(StringBuilder sb, int level) {
        for (int i = 0; i < level; i++) {
            sb.append("    ");
        }
    }

    /**
     * Formats a hard-coded repository and resource types sample and prints the result.
     */
    public static void main(String[] args) {
    	
        String input = "repository PrimitiveTypes { datatype Integer INT datatype Double DOUBLE failure CPUFailure } resourcetypes { interface ICPU { op process ( amount PrimitiveTypes::Double ) } interface IHDD { op read ( amount PrimitiveTypes::Double ) op write ( amount PrimitiveTypes::Double ) } type SchedulingPolicy entity FirstComeFirstServe SchedulingPolicy entity ProcessorSharing SchedulingPolicy entity Delay SchedulingPolicy processing CPUResource { provides ICPU raises PrimitiveTypes::CPUFailure property processingRate PrimitiveTypes::Double property schedulingPolicy SchedulingPolicy } processing HDDResource { provides IHDD property processingRate PrimitiveTypes::Double property schedulingPolicy SchedulingPolicy } processing Delay { property processingRate PrimitiveTypes::Double property schedulingPolicy SchedulingPolicy } link Ethernet { property throughput PrimitiveTypes::Double property latency SchedulingPolicy } internal PassiveResource { op acquire op release property capacity PrimitiveTypes::Integer } }";
        
        String formatted = formatString(input);
        System.out.println(formatted);
    }
}
