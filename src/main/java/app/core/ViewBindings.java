/*
 * Holds typed references to the views of one screen: a save button, four cards, many LinearLayout
 * rows, a divider, an input field, an icon, a scroll container, two progress bars, title and
 * subtitle text, three switches and five labels. The constructor receives views that were already
 * found and stores each in a public final field. After construction, callers read the views
 * directly and the set of views cannot change.
 */
package app.core;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;

public final class ViewBindings {
   @NonNull
   public final MaterialButton saveButton;
   @NonNull
   public final LinearLayout rowPrimary;
   @NonNull
   public final LinearLayout rowSecondary;
   @NonNull
   public final LinearLayout rowTertiary;
   /**
    * The cards are declared between the rows in the same order as the constructor parameters, and
    * that order is what the assignments rely on.
    */
   @NonNull
   public final MaterialCardView cardFirst;
   @NonNull
   public final LinearLayout rowFour;
   @NonNull
   public final LinearLayout rowFive;
   @NonNull
   public final MaterialCardView cardSecond;
   @NonNull
   public final LinearLayout rowSix;
   @NonNull
   public final LinearLayout rowSeven;
   @NonNull
   public final LinearLayout rowEight;
   @NonNull
   public final LinearLayout rowNine;
   @NonNull
   public final LinearLayout rowTen;
   @NonNull
   public final LinearLayout rowEleven;
   @NonNull
   public final LinearLayout rowTwelve;
   @NonNull
   public final LinearLayout rowThirteen;
   @NonNull
   public final LinearLayout rowFourteen;
   @NonNull
   public final LinearLayout rowFifteen;
   @NonNull
   public final MaterialCardView cardThird;
   @NonNull
   public final LinearLayout rowSixteen;
   @NonNull
   public final LinearLayout rowSeventeen;
   @NonNull
   public final LinearLayout rowEighteen;
   @NonNull
   public final LinearLayout rowNineteen;
   @NonNull
   public final LinearLayout rowTwenty;
   @NonNull
   public final MaterialCardView cardFourth;
   @NonNull
   public final LinearLayout rowTwentyOne;
   @NonNull
   public final LinearLayout rowTwentyTwo;
   @NonNull
   public final LinearLayout rowTwentyThree;
   @NonNull
   public final LinearLayout rowTwentyFour;
    /**
     * divider is typed as a plain View, so it accepts any view type and offers only View methods
     * without a cast.
     */
    public final View divider;
   @NonNull
   public final TextInputEditText inputField;
   @NonNull
   public final ImageView iconView;
   /**
    * The scroll container is exposed so callers can change its visibility directly.
    */
   @NonNull
   public final ScrollView scrollContainer;
   /**
    * Two separate progress bars are held, so each can be shown or hidden on its own.
    */
   @NonNull
   public final ProgressBar spinnerPrimary;
   @NonNull
   public final ProgressBar spinnerSecondary;
   @NonNull
   public final LinearLayout rowTwentyFive;
   @NonNull
   public final LinearLayout rowTwentySix;
   @NonNull
   public final TextView titleLabel;
   @NonNull
   public final TextView subtitleLabel;
   /**
    * The three switches are held as references only, and their checked state is neither read nor
    * saved by this class.
    */
   @NonNull
   public final SwitchCompat switchFirst;
   @NonNull
   public final SwitchCompat switchSecond;
   @NonNull
   public final SwitchCompat switchThird;
    /**
     * The five labels sit alongside titleLabel and subtitleLabel as plain TextViews, with no text
     * set by this class.
     */
    @NonNull
    public final TextView labelOne;
    @NonNull
    public final TextView labelTwo;
    @NonNull
    public final TextView labelThree;
   @NonNull
   public final TextView labelFour;
   @NonNull
   public final TextView labelFive;

    public ViewBindings(@NonNull LinearLayout rootView,
                        @NonNull MaterialButton saveButton,
                        @NonNull LinearLayout rowPrimary,
                        @NonNull LinearLayout rowSecondary,
                        @NonNull LinearLayout rowTertiary,
                        @NonNull MaterialCardView cardFirst,
                        @NonNull LinearLayout rowFour,
                        @NonNull LinearLayout rowFive,
                        @NonNull MaterialCardView cardSecond,
                        @NonNull LinearLayout rowSix,
                        @NonNull LinearLayout rowSeven,
                        @NonNull LinearLayout rowEight,
                        @NonNull LinearLayout rowNine,
                        @NonNull LinearLayout rowTen,
                        @NonNull LinearLayout rowEleven,
                        @NonNull LinearLayout rowTwelve,
                        @NonNull LinearLayout rowThirteen,
                        @NonNull LinearLayout rowFourteen,
                        @NonNull LinearLayout rowFifteen,
                        @NonNull MaterialCardView cardThird,
                        @NonNull LinearLayout rowSixteen,
                        @NonNull LinearLayout rowSeventeen,
                        @NonNull LinearLayout rowEighteen,
                        @NonNull LinearLayout rowNineteen,
                        @NonNull LinearLayout rowTwenty,
                        @NonNull MaterialCardView cardFourth,
                        @NonNull LinearLayout rowTwentyOne,
                        @NonNull LinearLayout rowTwentyTwo,
                        @NonNull LinearLayout rowTwentyThree,
                        @NonNull LinearLayout rowTwentyFour,
                        @NonNull View divider,
                        @NonNull TextInputEditText inputField,
                        @NonNull ImageView iconView,
                        @NonNull ScrollView scrollContainer,
                        @NonNull ProgressBar spinnerPrimary,
                        @NonNull ProgressBar spinnerSecondary,
                        @NonNull LinearLayout rowTwentyFive,
                        @NonNull LinearLayout rowTwentySix,
                        @NonNull TextView titleLabel,
                        @NonNull TextView subtitleLabel,
                        @NonNull SwitchCompat switchFirst,
                        @NonNull SwitchCompat switchSecond,
                        @NonNull SwitchCompat switchThird,
                        @NonNull TextView labelOne,
                        @NonNull TextView labelTwo,
                        @NonNull TextView labelThree,
                        @NonNull TextView labelFour,
                        @NonNull TextView labelFive) {

        // Many parameters share a type, so swapping two LinearLayout arguments would still compile
        // and silently bind the wrong views; argument order must match the parameter list.
        this.saveButton = saveButton;
        this.rowPrimary = rowPrimary;
        this.rowSecondary = rowSecondary;
        this.rowTertiary = rowTertiary;
        this.cardFirst = cardFirst;
        this.rowFour = rowFour;
        this.rowFive = rowFive;
        this.cardSecond = cardSecond;
        this.rowSix = rowSix;
        this.rowSeven = rowSeven;
        this.rowEight = rowEight;
        this.rowNine = rowNine;
        this.rowTen = rowTen;
        this.rowEleven = rowEleven;
        this.rowTwelve = rowTwelve;
        this.rowThirteen = rowThirteen;
        this.rowFourteen = rowFourteen;
        this.rowFifteen = rowFifteen;
        this.cardThird = cardThird;
        this.rowSixteen = rowSixteen;
        this.rowSeventeen = rowSeventeen;
        this.rowEighteen = rowEighteen;
        this.rowNineteen = rowNineteen;
        this.rowTwenty = rowTwenty;
        this.cardFourth = cardFourth;
        this.rowTwentyOne = rowTwentyOne;
        this.rowTwentyTwo = rowTwentyTwo;
        this.rowTwentyThree = rowTwentyThree;
        this.rowTwentyFour = rowTwentyFour;
        this.divider = divider;
        this.inputField = inputField;
        this.iconView = iconView;
        this.scrollContainer = scrollContainer;
        this.spinnerPrimary = spinnerPrimary;
        this.spinnerSecondary = spinnerSecondary;
        this.rowTwentyFive = rowTwentyFive;
        this.rowTwentySix = rowTwentySix;
        this.titleLabel = titleLabel;
        this.subtitleLabel = subtitleLabel;
        this.switchFirst = switchFirst;
        this.switchSecond = switchSecond;
        this.switchThird = switchThird;
        this.labelOne = labelOne;
        this.labelTwo = labelTwo;
        this.labelThree = labelThree;
        this.labelFour = labelFour;
        this.labelFive = labelFive;
    }
}
