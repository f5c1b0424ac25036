/*
 * Abstract Spannable base that declares no members of its own.
 */
package app.core;

import android.text.Spannable;

public abstract class SpannableText implements Spannable {}
