package app.core

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import android.util.Log
import android.util.TypedValue
import android.view.DisplayCutout
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.AutoSizeableTextView
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.GiftBox
import java.lang.reflect.InvocationTargetException
import kotlin.math.max

/*
 * Desenho e estilização dos textos do cartão de presente.
 *
 * Regras:
 *   - Box definido pelo GiftBox (x, y, w, h em frações do cartão).
 *   - Cor de fundo do box apenas se `bg` está populado (não inventa fundo).
 *   - Padding interno só quando há fundo.
 *   - Cor do texto vem de `color` ou branco.
 */
const val BASE_INDEX = 0

fun createDefaultTypeface(): Typeface {
    // The weight-based overload needs API 28. Older systems fall back to the medium family.
    return if (Build.VERSION.SDK_INT >= 28) {
        Typeface.create(Typeface.DEFAULT, 600, false)
    } else {
        Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }
}

/**
 * Desenha a legenda em branco na parte inferior esquerda de uma cópia do bitmap,
 * com a fonte Inter semibold (ou sans-serif-medium se ela não carregar).
 */
fun drawCaptionText(context: Context, original: Bitmap, text: String): Bitmap {
    // The copy is mutable because Canvas needs a mutable bitmap. The caller's bitmap is never
    // drawn on.
    val result = original.copy(Bitmap.Config.ARGB_8888, true)
    val W = result.width.toFloat()
    val H = result.height.toFloat()
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.color = Color.WHITE
    var typeface: Typeface? = null
    try {
        typeface = ResourcesCompat.getFont(context, R.font.inter_semibold)
    } catch (e: Exception) {
        // Sem a fonte, cai no fallback abaixo.
    }
    if (typeface == null) {
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }
    paint.typeface = typeface
    // The size, the 0.06·W start and the 0.08 spacing match layoutCard. Change them together.
    paint.textSize = 0.02625f * W
    paint.letterSpacing = 0.08f
    val fontMetrics = paint.fontMetrics
    // Subtracting half of ascent plus descent centres the glyphs on the line at 0.8769841·H. That
    // is 0.8293651 + 0.0952381/2, the centre of the text box in layoutCard, so the caption lands
    // where the on-screen TextView sits.
    val baseline = H * 0.8769841f - (fontMetrics.ascent + fontMetrics.descent) / 2f
    Canvas(result).drawText(text, W * 0.06f, baseline, paint)
    return result
}

fun drawGiftText(original: Bitmap, text: String, box: GiftBox): Bitmap {
    val result = original.copy(Bitmap.Config.ARGB_8888, true)
    val W = result.width.toFloat()
    val H = result.height.toFloat()
    val canvas = Canvas(result)

    // Box retangular do texto, em pixels.
    val left = (box.x ?: 0.06).toFloat() * W
    // Missing fields fall back to fractions of the card. For a 1000×600 card the box is at 60,498
    // and is 600×60.
    val top = (box.y ?: 0.83).toFloat() * H
    val width = (box.w ?: 0.6).toFloat() * W
    val height = (box.h ?: 0.1).toFloat() * H
    val boxRect = RectF(left, top, left + width, top + height)

    // Fundo, apenas se houver `bg` populado.
    box.bg?.parseColor()?.let { bgColor ->
        val bgPaint = Paint().apply { color = bgColor }
        canvas.drawRect(boxRect, bgPaint)
    }

    // Texto.
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = box.color.parseColor() ?: Color.WHITE
        typeface = createDefaultTypeface()
        // Tamanho: box.fontSize × altura, no mínimo 7px.
        textSize = max(7f, (box.fontSize ?: 0.07).toFloat() * H)
        letterSpacing = 0.08f
    }

    val textWidth = paint.measureText(text)
    // Padding only shifts left-aligned text. Centre and right alignment ignore it.
    val padding = if (box.bg != null) paint.textSize * 0.3f else 0f
    val textX = when (box.align) {
        "center" -> boxRect.centerX() - textWidth / 2f
        "right"  -> boxRect.right - textWidth
        else     -> boxRect.left + padding
    }
    val fontMetrics = paint.fontMetrics
    // ascent is negative, so this puts the glyph middle on the box centre.
    val baseline = boxRect.centerY() - (fontMetrics.ascent + fontMetrics.descent) / 2f

    canvas.drawText(text, textX, baseline, paint)
    return result
}

/** Converte "#RRGGBB" ou "#RRGGBBAA" em cor ARGB; null se vazio ou inválido. */
fun String?.parseColor(): Int? {
    // A null or blank string becomes "", which fails the length check and yields null.
    val hex = (this?.trim() ?: "").removePrefix("#")
    return if (hex.length == 6 || hex.length == 8) {
        // Eight hex digits always fit in a Long, so toLongOrNull fails only on non-hex characters.
        hex.toLongOrNull(16)?.let {
            // "#RRGGBB" gets an opaque alpha. "#RRGGBBAA" moves the trailing alpha byte to the
            // top, so "#11223344" becomes 0x44112233.
            if (hex.length == 6) (it or 0xFF000000).toInt()
            else (((it and 0xFF) shl 24) or (it ushr 8)).toInt()
        }
    } else null
}

/**
 * Aplica um GiftBox direto a um TextView já inflado, com as mesmas proporções
 * usadas em drawGiftText e `gravity`/`padding`/`minWidth=0` controlados.
 */
fun applyBoxToTextView(
    view: TextView,
    box: GiftBox,
    cardWidthPx: Int,
    cardHeightPx: Int,
    letterSpacingEm: Float
) {
    // A card with no size yet leaves the view untouched.
    if (cardWidthPx <= 0 || cardHeightPx <= 0) return
    val px = view.resources.displayMetrics.density
    // fontSizePx is never passed to setTextSize. It reaches the view only through the autosize
    // range below.
    val fontSizePx = kotlin.math.max(7f * px, (box.fontSize ?: 0.07).toFloat() * cardHeightPx)

    val widthPx = kotlin.math.max(1, ((box.w ?: 0.6) * cardWidthPx).toInt())
    val heightPx = kotlin.math.max(1, ((box.h ?: 0.1) * cardHeightPx).toInt())

    // LayoutParams ancorados ao topo-esquerda, com margens explícitas.
    val lp = view.layoutParams
    // Margins and size are applied only under a FrameLayout. Other parents keep their own params.
    if (lp is android.widget.FrameLayout.LayoutParams) {
        lp.gravity = Gravity.TOP or Gravity.START
        lp.marginStart = ((box.x ?: 0.06) * cardWidthPx).toInt()
        lp.topMargin   = ((box.y ?: 0.83) * cardHeightPx).toInt()
        lp.bottomMargin = 0
        lp.marginEnd = 0
        lp.width  = widthPx
        lp.height = heightPx
        view.layoutParams = lp
    }

    // ---- Background e padding ----
    val bgParsed = box.bg?.parseColor()
    if (bgParsed != null) view.setBackgroundColor(bgParsed) else view.background = null
    val padPx = if (bgParsed != null) (fontSizePx * 0.3f).toInt() else 0
    // Only horizontal padding is set. Vertical centring comes from gravity with font padding off.
    view.setPadding(padPx, 0, padPx, 0)

    view.minWidth = 0
    view.minimumWidth = 0
    view.maxLines = 1
    view.isSingleLine = true
    view.includeFontPadding = false

    view.letterSpacing = letterSpacingEm
    view.typeface = createDefaultTypeface()
    view.setTextColor(box.color.parseColor() ?: Color.WHITE)
    val hGravity = when (box.align) {
        "center" -> Gravity.CENTER_HORIZONTAL
        "right"  -> Gravity.END
        else     -> Gravity.START
    }
    view.gravity = hGravity or Gravity.CENTER_VERTICAL

    // ---- Auto-shrink ----
    val minSizePx = kotlin.math.max(1, (fontSizePx * 0.6f).toInt())
    // The uniform autosize setter rejects a maximum that is not above the minimum, hence the +1.
    // At 20px the range is 12 to 20.
    val maxSizePx = kotlin.math.max(minSizePx + 1, fontSizePx.toInt())
    
    if (android.os.Build.VERSION.SDK_INT >= 27) {
        ApiCompat.setAutoSizeUniform(view, minSizePx, maxSizePx, TypedValue.COMPLEX_UNIT_PX)
    } else if (view is AutoSizeableTextView) {
        // The step is 1 and these sizes are raw pixels.
        view.setAutoSizeTextTypeUniformWithConfiguration(minSizePx, maxSizePx, 1, TypedValue.COMPLEX_UNIT_PX)
    }
}

/**
 * Ajusta a altura do cartão à largura disponível e à proporção dada, e posiciona
 * o TextView no canto inferior esquerdo com tamanho de fonte proporcional à largura.
 */
fun layoutCard(card: FrameLayout, textView: TextView, availableWidth: Int, aspectRatio: Float) {
    if (availableWidth <= 0) return

    val w = availableWidth.toFloat()
    // aspectRatio must be positive. At width 1080 and ratio 1.5 the card is 720 high, the text box
    // sits at top 597 and is 69 high, and the text is 28.35px.
    val cardHeightPx = (w / aspectRatio).toInt()

    val cardLp = card.layoutParams
    cardLp.height = cardHeightPx
    card.layoutParams = cardLp

    val tlp = textView.layoutParams
    if (tlp is FrameLayout.LayoutParams) {
        tlp.gravity = Gravity.TOP or Gravity.START
        tlp.marginStart = (w * 0.06f).toInt()
        tlp.topMargin = (cardHeightPx * 0.8293651f).toInt()
        tlp.bottomMargin = 0
        // The +1 keeps the truncated height from falling below the box fraction.
        tlp.height = ((cardHeightPx * 0.0952381f).toInt() + 1)
        textView.layoutParams = tlp
    }

    textView.background = null
    textView.minWidth = 0
    textView.minimumWidth = 0
    textView.setPadding(0, 0, 0, 0)
    textView.gravity = Gravity.START or Gravity.CENTER_VERTICAL
    textView.letterSpacing = 0.08f
    val context = textView.context
    var typeface: Typeface? = null
    try {
        typeface = ResourcesCompat.getFont(context, R.font.inter_semibold)
    } catch (e: Exception) {
        // Sem a fonte, cai no fallback abaixo.
    }
    if (typeface == null) {
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }
    textView.typeface = typeface
    textView.setTextColor(Color.WHITE)
    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, w * 0.02625f)
}

/** Zera o auto-shrink do TextView e volta a largura para WRAP_CONTENT. */
fun resetTextView(view: TextView) {
    if (android.os.Build.VERSION.SDK_INT >= 27) {
        ApiCompat.setAutoSizeDefaults(view)
    } else if (view is AutoSizeableTextView) {
        // This only turns autosizing off. Height, margins and padding stay as they were.
        view.setAutoSizeTextTypeWithDefaults(android.widget.TextView.AUTO_SIZE_TEXT_TYPE_NONE)
    }
    val lp = view.layoutParams
    if (lp is android.widget.FrameLayout.LayoutParams) {
        // Only the width is restored.
        lp.width = android.view.ViewGroup.LayoutParams.WRAP_CONTENT
        view.layoutParams = lp
    }
}

/**
 * Retângulo da janela, estendido sobre a barra de navegação e sobre os recortes
 * da tela (display cutout) quando estes encostam nas bordas da janela.
 */
fun Activity.getSafeDisplayRect(): Rect {
    val rect = Rect()
    val configuration = resources.configuration
    try {
        // 1. Obter a área retornada pela configuração da janela
        val windowConfigurationField = Configuration::class.java.getDeclaredField("windowConfiguration")
        windowConfigurationField.isAccessible = true
        val windowConfiguration = windowConfigurationField.get(configuration)
        
        // In multi-window the full task bounds are used, otherwise the app bounds.
        if (isInMultiWindowMode) {
            val getBoundsMethod = windowConfiguration.javaClass.getDeclaredMethod("getBounds")
            val bounds = getBoundsMethod.invoke(windowConfiguration) as Rect
            rect.set(bounds)
        } else {
            val getAppBoundsMethod = windowConfiguration.javaClass.getDeclaredMethod("getAppBounds")
            val appBounds = getAppBoundsMethod.invoke(windowConfiguration) as Rect
            rect.set(appBounds)
        }
    } catch (e: NoSuchFieldException) {
        Log.w("j51", e)
        // Only these four reflection failures fall back to the display's rect size.
        windowManager.defaultDisplay.getRectSize(rect)
    } catch (e: NoSuchMethodException) {
        Log.w("j51", e)
        windowManager.defaultDisplay.getRectSize(rect)
    } catch (e: IllegalAccessException) {
        Log.w("j51", e)
        windowManager.defaultDisplay.getRectSize(rect)
    } catch (e: InvocationTargetException) {
        Log.w("j51", e)
        windowManager.defaultDisplay.getRectSize(rect)
    }

    val defaultDisplay = windowManager.defaultDisplay
    val realSize = Point()
    defaultDisplay.getRealSize(realSize)

    // 2. Estender o retângulo sobre a barra de navegação quando ela encosta numa borda
    if (!isInMultiWindowMode) {
        val resources = resources
        val navigationBarHeightId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        val navigationBarHeight = if (navigationBarHeightId > 0) {
            resources.getDimensionPixelSize(navigationBarHeightId)
        } else {
            0
        }
        
        // Only one edge is extended, tested in this order: bottom, right, then left.
        if (rect.bottom + navigationBarHeight == realSize.y) {
            // Barra na base
            rect.bottom += navigationBarHeight
        } else if (rect.right + navigationBarHeight == realSize.x) {
            // Barra na direita
            rect.right += navigationBarHeight
        } else if (rect.left == navigationBarHeight) {
            // Barra na esquerda
            rect.left = 0
        }
    }

    // 3. Fallback para DisplayInfo / DisplayCutout se a janela não for full-screen
    if ((rect.width() < realSize.x || rect.height() < realSize.y) && !isInMultiWindowMode) {
        var displayCutout: DisplayCutout? = null
        try {
            val cDisplayInfo = Class.forName("android.view.DisplayInfo")
            val ctor = cDisplayInfo.getConstructor()
            ctor.isAccessible = true
            val displayInfo = ctor.newInstance()
            val mGetDisplayInfo = defaultDisplay.javaClass.getDeclaredMethod("getDisplayInfo", cDisplayInfo)
            mGetDisplayInfo.isAccessible = true
            mGetDisplayInfo.invoke(defaultDisplay, displayInfo)
            
            val fDisplayCutout = displayInfo.javaClass.getDeclaredField("displayCutout")
            fDisplayCutout.isAccessible = true
            val cutout = fDisplayCutout.get(displayInfo)
            if (cutout is DisplayCutout) {
                displayCutout = cutout
            }
        } catch (e: ClassNotFoundException) {
            Log.w("j51", e)
        } catch (e: NoSuchMethodException) {
            Log.w("j51", e)
        } catch (e: NoSuchFieldException) {
            Log.w("j51", e)
        } catch (e: IllegalAccessException) {
            Log.w("j51", e)
        } catch (e: InvocationTargetException) {
            Log.w("j51", e)
        } catch (e: InstantiationException) {
            Log.w("j51", e)
        }

        displayCutout?.let {
            // Each edge is moved only when its gap to the real display size equals the cutout's
            // safe inset exactly.
            if (rect.left == it.safeInsetLeft) {
                rect.left = 0
            }
            if (realSize.x - rect.right == it.safeInsetRight) {
                rect.right += it.safeInsetRight
            }
            if (rect.top == it.safeInsetTop) {
                rect.top = 0
            }
            if (realSize.y - rect.bottom == it.safeInsetBottom) {
                rect.bottom += it.safeInsetBottom
            }
        }
    }

    return rect
}
