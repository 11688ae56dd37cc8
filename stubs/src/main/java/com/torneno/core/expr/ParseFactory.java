// Stand-in for the expression engine's parser: reads the subset that interfaces and rules use here.
package com.torneno.core.expr;

import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.tree.FreeformRule;
import com.torneno.core.expr.tree.LocalVariables;

/**
 * Parses calls ns!name(argument, ...), where an argument may carry a keyword (name: value or
 * local!name: value), variables ns!name, numbers and "strings". a!localVariables is a
 * {@link LocalVariables} node; rule!NAME and the other a! functions are {@link FreeformRule} nodes.
 */
public final class ParseFactory {
    private final String text;
    private int pos;

    private ParseFactory(String text) {
        this.text = text;
    }

    /**
     * @throws ScriptException when the expression is not of the subset
     */
    public static Parse create(String expression) throws ScriptException {
        if (expression == null) {
            throw new ScriptException("No expression");
        }
        ParseFactory parser = new ParseFactory(expression);
        Tree tree = parser.expression();
        parser.skipSpaces();
        if (parser.pos < parser.text.length()) {
            throw parser.error("Unexpected text");
        }
        return new Parse(tree);
    }

    private Tree expression() throws ScriptException {
        skipSpaces();
        if (pos >= text.length()) {
            throw error("Expected an expression");
        }
        char c = text.charAt(pos);
        if (c == '"') {
            int end = text.indexOf('"', pos + 1);
            if (end < 0) {
                throw error("Unterminated string");
            }
            pos = end + 1;
            return new Tree(null);
        }
        if (c == '-' || Character.isDigit(c)) {
            pos++;
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                pos++;
            }
            return new Tree(null);
        }
        Id id = new Id(identifier(), expectThen('!').identifier());
        skipSpaces();
        return consume('(') ? arguments(newCall(id)) : new Tree(id);
    }

    private static Tree newCall(Id id) {
        if (LocalVariables.FN_ID.equals(id)) {
            return new LocalVariables();
        }
        if ("rule".equals(id.getNamespace()) || "a".equals(id.getNamespace())) {
            return new FreeformRule(id);
        }
        return new Tree(id);
    }

    private Tree arguments(Tree call) throws ScriptException {
        skipSpaces();
        if (consume(')')) {
            return call;
        }
        do {
            argument(call);
            skipSpaces();
        } while (consume(','));
        expectThen(')');
        return call;
    }

    private void argument(Tree call) throws ScriptException {
        skipSpaces();
        int start = pos;
        if (pos < text.length() && Character.isLetter(text.charAt(pos))) {
            String namespace = null;
            String name = identifier();
            if (consume('!')) {
                namespace = name;
                name = identifier();
            }
            skipSpaces();
            if (consume(':')) {
                if (namespace != null && !"local".equals(namespace)) {
                    throw error("Only local! variables can be declared");
                }
                String keyword = namespace == null ? name : namespace + "!" + name;
                call.addChild(expression(), keyword, new LetBinding(namespace == null ? Domain.DEFAULT : Domain.LOCAL));
                return;
            }
            pos = start;
        }
        call.addChild(expression(), null, null);
    }

    private String identifier() throws ScriptException {
        int start = pos;
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) {
            pos++;
        }
        if (start == pos || !Character.isLetter(text.charAt(start))) {
            throw error("Expected a name");
        }
        return text.substring(start, pos);
    }

    private ParseFactory expectThen(char c) throws ScriptException {
        skipSpaces();
        if (!consume(c)) {
            throw error("Expected '" + c + "'");
        }
        return this;
    }

    private boolean consume(char c) {
        if (pos < text.length() && text.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private void skipSpaces() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private ScriptException error(String message) {
        return new ScriptException(message + " at position " + pos + " of: " + text);
    }
}
