/*
 * Static text helpers for chat: translate '&' color codes into components, join list items with
 * newlines, substitute placeholders in order, and keep the strings that start with a prefix.
 */
package me.zalvitor.utils;

import java.util.List;
import java.util.stream.Collectors;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ComponentBuilder;

public class MCStrings {
    public static BaseComponent[] colorize(String msg) {
        return new ComponentBuilder(ChatColor.translateAlternateColorCodes('&', msg)).create();
    }
    public static String multiLinesConverter(List<?> lines) {
        String convertedLines = "";
        Integer index = 0;
        for (Object line: lines) {
            String separator = "\n";
            // The last item gets no trailing newline, so [a, b] yields "a\nb".
            if (index + 1 == lines.toArray().length) {
                separator = "";
            }
            convertedLines += line+separator;
            index += 1;
        }
        return convertedLines;
    }
    public static String placeholdersConverter(String base_string, List<String> placeholders, List<String> values) {
        String formattedString = base_string;
        Integer index = 0;
        for (String placeholder: placeholders) {
            // Values are read by the same index as placeholders, so the list needs at least as
            // many entries; a null value erases its placeholder.
            String new_value = values.get(index) != null ? values.get(index) : "";
            formattedString = formattedString.replace(placeholder, new_value);
            index += 1;
        }
        return formattedString;
    }
    public static List<String> getFilterValues(List<String> values, String filter) {
        // An empty filter returns the same list object unchanged instead of a filtered copy.
        if (filter.isEmpty()) {
            return values;
        }
        List<String> matchingValues = values.stream()
                .filter((String command) -> {
                    return command.startsWith(filter);
                })
                .collect(Collectors.toList());
        return matchingValues;
    }
}
