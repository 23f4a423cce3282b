/*
 * Shows a fixed table of seven placement rows, each made of a place label, a runner line and a
 * gender icon. onCreateView inflates fragment_placement and caches the twenty-one row views in
 * fields. The seven setPlacementPositionN methods then each write one row from values the caller
 * supplies. The setters share those fields and do no null checks, so they may only be called after
 * onCreateView has run; otherwise the first setText throws NullPointerException. Every setter
 * overwrites its row's text, colors and backgrounds, so repeated calls leave no styling from an
 * earlier runner behind.
 */
package com.dalbetia.virtualrace;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class PlacementFragment extends Fragment {

    /**
     * Place column for rows one to seven. Each is bound in onCreateView and written only by the
     * setter with the same digit.
     */
    private TextView placeText1;
    private TextView placeText2;
    private TextView placeText3;
    private TextView placeText4;
    private TextView placeText5;
    private TextView placeText6;
    private TextView placeText7;

    /**
     * Runner column. Each holds the seconds text followed by the name as one styled string.
     */
    private TextView runnerText1;
    private TextView runnerText2;
    private TextView runnerText3;
    private TextView runnerText4;
    private TextView runnerText5;
    private TextView runnerText6;
    private TextView runnerText7;

    /**
     * Gender icon for each row. Its image and background are both replaced on every setter call.
     */
    private ImageView runnerImage1;
    private ImageView runnerImage2;
    private ImageView runnerImage3;
    private ImageView runnerImage4;
    private ImageView runnerImage5;
    private ImageView runnerImage6;
    private ImageView runnerImage7;

    /**
     * Inflates with attachToRoot false because the fragment manager attaches the returned view
     * itself. Binding every view here means the setters need no lookups, but these fields stay
     * null until this method runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_placement, container, false);


        // IDs are paired by digit: placeText1, runnerText1 and runnerImage1 make up row one, and
        // setPlacementPosition1 touches only those three views.
        placeText1 = view.findViewById(R.id.placeText1);
        placeText2 = view.findViewById(R.id.placeText2);
        placeText3 = view.findViewById(R.id.placeText3);
        placeText4 = view.findViewById(R.id.placeText4);
        placeText5 = view.findViewById(R.id.placeText5);
        placeText6 = view.findViewById(R.id.placeText6);
        placeText7 = view.findViewById(R.id.placeText7);

        // Each runner line sits in the same row as the place label with the matching digit.
        runnerText1 = view.findViewById(R.id.runnerText1);
        runnerText2 = view.findViewById(R.id.runnerText2);
        runnerText3 = view.findViewById(R.id.runnerText3);
        runnerText4 = view.findViewById(R.id.runnerText4);
        runnerText5 = view.findViewById(R.id.runnerText5);
        runnerText6 = view.findViewById(R.id.runnerText6);
        runnerText7 = view.findViewById(R.id.runnerText7);

        // If the layout lacks one of these IDs, findViewById returns null and only the matching
        // setter fails later.
        runnerImage1 = view.findViewById(R.id.runnerImage1);
        runnerImage2 = view.findViewById(R.id.runnerImage2);
        runnerImage3 = view.findViewById(R.id.runnerImage3);
        runnerImage4 = view.findViewById(R.id.runnerImage4);
        runnerImage5 = view.findViewById(R.id.runnerImage5);
        runnerImage6 = view.findViewById(R.id.runnerImage6);
        runnerImage7 = view.findViewById(R.id.runnerImage7);

        return view;
    }

    /**
     * Fills row one. ahead picks the color of the seconds text, sameCat picks the runner line's
     * background, and gender picks the icon. ahead and sameCat are boxed Booleans, so passing null
     * throws NullPointerException on unboxing; a null gender throws at the equals call.
     */
    public void setPlacementPosition1(String place, Boolean ahead, Boolean sameCat, String seconds, String name, String gender)
    {
        placeText1.setText(place);
        // Builds one styled string: the seconds text in a status color, then the name in black.
        // Nothing is inserted between them, so with seconds "+5" and name "Ann" the line reads
        // "+5Ann" unless the caller puts spacing into one of the strings.
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        // When ahead is true the seconds get the first hex color, otherwise the second.
        // Color.parseColor turns the "#RRGGBB" string into an opaque color int and throws
        // IllegalArgumentException on a malformed string.
        if (ahead) {
            SpannableString stringSeconds = new SpannableString(seconds);
            // The span runs from index 0 to the string's length, so the whole seconds text is
            // colored.
            stringSeconds.setSpan(new ForegroundColorSpan(Color.parseColor("#8B0000")), 0, stringSeconds.length(), 0);
            stringBuilder.append(stringSeconds);
        } else {
            SpannableString stringSeconds = new SpannableString(seconds);
            stringSeconds.setSpan(new ForegroundColorSpan(Color.parseColor("#006400")), 0, stringSeconds.length(), 0);
            stringBuilder.append(stringSeconds);
        }
        // The name gets an explicit black span, so its color does not depend on the TextView's
        // default text color.
        SpannableString stringName = new SpannableString(name);
        stringName.setSpan(new ForegroundColorSpan(Color.BLACK), 0, stringName.length(), 0);
        stringBuilder.append(stringName);
        // BufferType.SPANNABLE keeps the text as a Spannable inside the view, with the color spans
        // attached.
        runnerText1.setText(stringBuilder, TextView.BufferType.SPANNABLE);
        // Both branches set a background. This clears a gray highlight left on this row by a
        // previous same-category runner.
        if (sameCat)
            runnerText1.setBackgroundResource(R.color.colorLightGray);
        else
        {
            runnerText1.setBackgroundResource(R.color.colorWhite);
        }

        // The outer test only separates "M" and "F" from everything else. The match is
        // case-sensitive, so "m" or "male" falls through to the blank icon.
        if (gender.equals("M") || gender.equals("F")) {
            if (gender.equals("M")) {
                runnerImage1.setImageResource(R.drawable.male);
                runnerImage1.setBackgroundResource(R.color.colorImageBlue);
            } else {
                runnerImage1.setImageResource(R.drawable.female);
                runnerImage1.setBackgroundResource(R.color.colorImagePink);
            }
        }
        else
        {
            // The blank drawable and white background reset the slot when the gender is not
            // recognized, instead of leaving the previous runner's icon visible.
            runnerImage1.setImageResource(R.drawable.blank);
            runnerImage1.setBackgroundResource(R.color.colorWhite);
        }
    }

    /**
     * Same steps as setPlacementPosition1 but on row two's views. The seven setters share no
     * helper, so a change to the row format must be repeated in all seven.
     */
    public void setPlacementPosition2(String place, Boolean ahead, Boolean sameCat, String seconds, String name, String gender)
    {
        placeText2.setText(place);
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        // The seconds color depends only on ahead, exactly as in row one.
        if (ahead) {
            SpannableString stringSeconds = new SpannableString(seconds);
            stringSeconds.setSpan(new ForegroundColorSpan(Color.parseColor("#8B0000")), 0, stringSeconds.length(), 0);
            stringBuilder.append(stringSeconds);
        } else {
            SpannableString stringSeconds = new SpannableString(seconds);
            stringSeconds.setSpan(new ForegroundColorSpan(Color.parseColor("#006400")), 0, stringSeconds.length(), 0);
            stringBuilder.append(stringSeconds);
        }
        SpannableString stringName = new SpannableString(name);
        stringName.setSpan(new ForegroundColorSpan(Color.BLACK), 0, stringName.length(), 0);
        stringBuilder.append(stringName);
        // Replaces whatever text an earlier call left on this row.
        runnerText2.setText(stringBuilder, TextView.BufferType.SPANNABLE);
        if (sameCat)
            runnerText2.setBackgroundResource(R.color.colorLightGray);
        else
        {
            runnerText2.setBackgroundResource(R.color.colorWhite);
        }


        // A null gender throws here, after the text and background of this row have already been
        // written.
        if (gender.equals("M") || gender.equals("F")) {
            if (gender.equals("M")) {
                runnerImage2.setImageResource(R.drawable.male);
                runnerImage2.setBackgroundResource(R.color.colorImageBlue);
            } else {
                runnerImage2.setImageResource(R.drawable.female);
                runnerImage2.setBackgroundResource(R.color.colorImagePink);
            }
        }
        else
        {
            runnerImage2.setImageResource(R.drawable.blank);
            runnerImage2.setBackgroundResource(R.color.colorWhite);
        }

    }

    /**
     * Row three. Same logic as row one, writing placeText3, runnerText3 and runnerImage3.
     */
    public void setPlacementPosition3(String place, Boolean ahead, Boolean sameCat, String seconds, String name, String gender)
    {
        placeText3.setText(place);
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        if (ahead) {
            SpannableString stringSeconds = new SpannableString(seconds);
            stringSeconds.setSpan(new ForegroundColorSpan(Color.parseColor("#8B0000")), 0, stringSeconds.length(), 0);
            stringBuilder.append(stringSeconds);
        } else {
            SpannableString stringSeconds = new SpannableString(seconds);
            stringSeconds.setSpan(new ForegroundColorSpan(Color.parseColor("#006400")), 0, stringSeconds.length(), 0);
            stringBuilder.append(stringSeconds);
        }
        SpannableString stringName = new SpannableString(name);
        stringName.setSpan(new ForegroundColorSpan(Color.BLACK), 0, stringName.length(), 0);
        stringBuilder.append(stringName);
        runnerText3.setText(stringBuilder, TextView.BufferType.SPANNABLE);
        // Gray marks a runner in the same category; otherwise the line is white.
        if (sameCat)
            runnerText3.setBackgroundResource(R.color.colorLightGray);
        else
        {
            runnerText3.setBackgroundResource(R.color.colorWhite);
        }


        if (gender.equals("M") || gender.equals("F")) {
            // Only "M" reaches the male icon with the blue background. Inside this branch the only
            // other possible value is "F", which gets the female icon with the pink background.
            if (gender.equals("M")) {
                runnerImage3.setImageResource(R.drawable.male);
                runnerImage3.setBackgroundResource(R.color.colorImageBlue);
            } else {
                runnerImage3.setImageResource(R.drawable.female);
                runnerImage3.setBackgroundResource(R.color.colorImagePink);
            }
        }
        else
        {
            runnerImage3.setImageResource(R.drawable.blank);
            runnerImage3.setBackgroundResource(R.color.colorWhite);
        }

    }

    /**
     * Row four. Same logic as row one, writing placeText4, runnerText4 and runnerImage4.
     */
    public void setPlacementPosition4(String place, Boolean ahead, Boolean sameCat, String seconds, String name, String gender)
    {
        placeText4.setText(place);
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        if (ahead) {
            SpannableString stringSeconds = new SpannableString(seconds);
            stringSeconds.setSpan(new ForegroundColorSpan(Color.parseColor("#8B0000")), 0, stringSeconds.length(), 0);
            stringBuilder.append(stringSeconds);
        } else {
            SpannableString stringSeconds = new SpannableString(seconds);
            stringSeconds.setSpan(new ForegroundColorSpan(Color.parseColor("#006400")), 0, stringSeconds.length(), 0);
            stringBuilder.append(stringSeconds);
        }
        // A null name throws here, because the SpannableString constructor dereferences its
        // argument.
        SpannableString stringName = new SpannableString(name);
        stringName.setSpan(new ForegroundColorSpan(Color.BLACK), 0, stringName.length(), 0);
        stringBuilder.append(stringName);
        // The builder is new for every call, so no spans from an earlier update carry over.
        runnerText4.setText(stringBuilder, TextView.BufferType.SPANNABLE);
        if (sameCat)
            runnerText4.setBackgroundResource(R.color.colorLightGray);
        else
        {
            runnerText4.setBackgroundResource(R.color.colorWhite);
        }


        // Unknown codes fall to the blank icon on white.
        if (gender.equals("M") || gender.equals("F")) {
            if (gender.equals("M")) {
                runnerImage4.setImageResource(R.drawable.male);
                runnerImage4.setBackgroundResource(R.color.colorImageBlue);
            } else {
                runnerImage4.setImageResource(R.drawable.female);
                runnerImage4.setBackgroundResource(R.color.colorImagePink);
            }
        }
        else
        {
            runnerImage4.setImageResource(R.drawable.blank);
            runnerImage4.setBackgroundResource(R.color.colorWhite);
        }

    }

    /**
     * Row five. Same logic as row one, writing placeText5, runnerText5 and runnerImage5.
     */
    public void setPlacementPosition5(String place, Boolean ahead, Boolean sameCat, String seconds, String name, String gender)
    {
        placeText5.setText(place);
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        if (ahead) {
            SpannableString stringSeconds = new SpannableString(seconds);
            stringSeconds.setSpan(new ForegroundColorSpan(Color.parseColor("#8B0000")), 0, stringSeconds.length(), 0);
            stringBuilder.append(stringSeconds);
        } else {
            SpannableString stringSeconds = new SpannableString(seconds);
            stringSeconds.setSpan(new ForegroundColorSpan(Color.parseColor("#006400")), 0, stringSeconds.length(), 0);
            stringBuilder.append(stringSeconds);
        }
        SpannableString stringName = new SpannableString(name);
        stringName.setSpan(new ForegroundColorSpan(Color.BLACK), 0, stringName.length(), 0);
        stringBuilder.append(stringName);
        runnerText5.setText(stringBuilder, TextView.BufferType.SPANNABLE);
        // sameCat only affects the runner line's background; the place label is left as the layout
        // set it.
        if (sameCat)
            runnerText5.setBackgroundResource(R.color.colorLightGray);
        else
        {
            runnerText5.setBackgroundResource(R.color.colorWhite);
        }


        // Gender sets both the drawable and its background color, so the two always change
        // together.
        if (gender.equals("M") || gender.equals("F")) {
            if (gender.equals("M")) {
                runnerImage5.setImageResource(R.drawable.male);
                runnerImage5.setBackgroundResource(R.color.colorImageBlue);
            } else {
                runnerImage5.setImageResource(R.drawable.female);
                runnerImage5.setBackgroundResource(R.color.colorImagePink);
            }
        }
        else
        {
            runnerImage5.setImageResource(R.drawable.blank);
            runnerImage5.setBackgroundResource(R.color.colorWhite);
        }

    }

    /**
     * Row six. Same logic as row one, writing placeText6, runnerText6 and runnerImage6.
     */
    public void setPlacementPosition6(String place, Boolean ahead, Boolean sameCat, String seconds, String name, String gender)
    {
        placeText6.setText(place);
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        if (ahead) {
            SpannableString stringSeconds = new SpannableString(seconds);
            stringSeconds.setSpan(new ForegroundColorSpan(Color.parseColor("#8B0000")), 0, stringSeconds.length(), 0);
            stringBuilder.append(stringSeconds);
        } else {
            SpannableString stringSeconds = new SpannableString(seconds);
            stringSeconds.setSpan(new ForegroundColorSpan(Color.parseColor("#006400")), 0, stringSeconds.length(), 0);
            stringBuilder.append(stringSeconds);
        }
        SpannableString stringName = new SpannableString(name);
        stringName.setSpan(new ForegroundColorSpan(Color.BLACK), 0, stringName.length(), 0);
        stringBuilder.append(stringName);
        // The seconds color and the black name color share one TextView, which is why spans are
        // used instead of setTextColor.
        runnerText6.setText(stringBuilder, TextView.BufferType.SPANNABLE);
        if (sameCat)
            runnerText6.setBackgroundResource(R.color.colorLightGray);
        else
        {
            runnerText6.setBackgroundResource(R.color.colorWhite);
        }


        // As in the other rows, the test is case-sensitive.
        if (gender.equals("M") || gender.equals("F")) {
            if (gender.equals("M")) {
                runnerImage6.setImageResource(R.drawable.male);
                runnerImage6.setBackgroundResource(R.color.colorImageBlue);
            } else {
                runnerImage6.setImageResource(R.drawable.female);
                runnerImage6.setBackgroundResource(R.color.colorImagePink);
            }
        }
        else
        {
            runnerImage6.setImageResource(R.drawable.blank);
            runnerImage6.setBackgroundResource(R.color.colorWhite);
        }

    }

    /**
     * Row seven, the last row. No field exists for an eighth position, so a caller with more
     * runners has nowhere to put them.
     */
    public void setPlacementPosition7(String place, Boolean ahead, Boolean sameCat, String seconds, String name, String gender)
    {
        placeText7.setText(place);
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        if (ahead) {
            SpannableString stringSeconds = new SpannableString(seconds);
            stringSeconds.setSpan(new ForegroundColorSpan(Color.parseColor("#8B0000")), 0, stringSeconds.length(), 0);
            stringBuilder.append(stringSeconds);
        } else {
            SpannableString stringSeconds = new SpannableString(seconds);
            stringSeconds.setSpan(new ForegroundColorSpan(Color.parseColor("#006400")), 0, stringSeconds.length(), 0);
            stringBuilder.append(stringSeconds);
        }
        SpannableString stringName = new SpannableString(name);
        stringName.setSpan(new ForegroundColorSpan(Color.BLACK), 0, stringName.length(), 0);
        stringBuilder.append(stringName);
        // Writes the styled seconds and name as one spannable text.
        runnerText7.setText(stringBuilder, TextView.BufferType.SPANNABLE);
        if (sameCat)
            runnerText7.setBackgroundResource(R.color.colorLightGray);
        else
        {
            runnerText7.setBackgroundResource(R.color.colorWhite);
        }


        // Unrecognized gender codes reset this row's icon to blank on white.
        if (gender.equals("M") || gender.equals("F")) {
            if (gender.equals("M")) {
                runnerImage7.setImageResource(R.drawable.male);
                runnerImage7.setBackgroundResource(R.color.colorImageBlue);
            } else {
                runnerImage7.setImageResource(R.drawable.female);
                runnerImage7.setBackgroundResource(R.color.colorImagePink);
            }
        }
        else
        {
            runnerImage7.setImageResource(R.drawable.blank);
            runnerImage7.setBackgroundResource(R.color.colorWhite);
        }

    }
}
