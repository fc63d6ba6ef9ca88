/*
 * Turns simple LaTeX in problem text into plain Unicode for display. latexToText flattens
 * fractions and roots, swaps commands for symbols, turns short exponents into superscript
 * characters and strips leftover braces. MathText shows the result in a Text and converts again
 * only when the text changes.
 */
package com.obberex.mathapp.utils

import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit

private val simbolos = mapOf(
    "\\cdot" to "·", "\\times" to "×", "\\div" to "÷", "\\pm" to "±", "\\leq" to "≤", "\\le" to "≤",
    "\\geq" to "≥", "\\ge" to "≥", "\\neq" to "≠", "\\pi" to "π", "\\infty" to "∞", "\\alpha" to "α",
    "\\beta" to "β", "\\theta" to "θ", "\\Delta" to "Δ", "\\sum" to "Σ", "\\int" to "∫",
    "\\rightarrow" to "→", "\\left" to "", "\\right" to "", "\\," to " ", "\\;" to " "
)
private val superindices = mapOf(
    '0' to '⁰', '1' to '¹', '2' to '²', '3' to '³', '4' to '⁴', '5' to '⁵', '6' to '⁶', '7' to '⁷',
    '8' to '⁸', '9' to '⁹', 'n' to 'ⁿ', 'x' to 'ˣ', '-' to '⁻', '+' to '⁺'
)

/** Convierte las fórmulas LaTeX sencillas de un enunciado (entre $...$ o sueltas) en texto legible. */
fun latexToText(latex: String): String {
    var s = latex.replace("$", "")
    // Each pass rewrites only fractions and roots whose braces contain no other braces, so nesting
    // is undone from the inside out. For example, \frac{\sqrt{2}}{2} becomes \frac{√(2)}{2} and
    // then (√(2))/(2). The loop stops on the first pass that changes nothing.
    while (true) {
        val next = s.replace(Regex("""\\frac\{([^{}]*)\}\{([^{}]*)\}"""), "($1)/($2)")
            .replace(Regex("""\\sqrt\{([^{}]*)\}"""), "√($1)")
        if (next == s) break
        s = next
    }
    // Longer commands are replaced first so that a shorter prefix cannot eat them: applying \le
    // before \left would leave ≤ft, and applying it before \leq would leave ≤q.
    simbolos.entries.sortedByDescending { it.key.length }.forEach { (k, v) -> s = s.replace(k, v) }
    // x^2 gives x² and x^{-1} gives x⁻¹. An exponent containing any character without a
    // superscript form, such as ^{ab}, becomes ^(ab).
    s = Regex("""\^\{([^{}]*)\}|\^(.)""").replace(s) { m ->
        val exp = m.groupValues[1].ifEmpty { m.groupValues[2] }
        if (exp.all { it in superindices }) exp.map { superindices.getValue(it) }.joinToString("") else "^($exp)"
    }
    // Braces left by any other command are dropped, and their contents are kept.
    return s.replace("{", "").replace("}", "")
}

/** Muestra el texto de un problema con sus fórmulas. */
@Composable
fun MathText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    style: TextStyle = LocalTextStyle.current
) {
    val shown = remember(text) { latexToText(text) }
    Text(
        text = shown,
        modifier = modifier,
        color = color,
        fontSize = fontSize,
        fontWeight = fontWeight,
        textAlign = textAlign,
        lineHeight = lineHeight,
        style = style
    )
}
