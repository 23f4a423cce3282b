/*
 * Shows a runner's summary stats as a set of text fields. onCreateView binds sixteen TextViews
 * from fragment_stats, and each public setter writes a caller-supplied string into one of them
 * without formatting. The setters depend on onCreateView having run first, because the fields are
 * null until then.
 */
package com.dalbetia.virtualrace;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class StatsFragment extends Fragment {

    /**
     * Field names do not always match the IDs they are bound to. For example, statsState binds
     * R.id.genderstate and statsCity binds R.id.gendercitystate, so check the IDs when mapping a
     * setter to the layout.
     */
    private TextView statsName;
    private TextView statsDuration;
    private TextView statsPace;
    private TextView statsPlace;
    private TextView statsGender;
    private TextView statsAgeCategory;
    private TextView statsAge;
    private TextView statsState;
    private TextView statsCity;
    /**
     * Seven fields end in Value and pair with the field of the same base name above. Name and
     * duration have no such partner.
     */
    private TextView statsPaceValue;
    private TextView statsPlaceValue;
    private TextView statsGenderValue;
    private TextView statsAgeCategoryValue;
    private TextView statsAgeValue;
    private TextView statsStateValue;
    private TextView statsCityValue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_stats, container, false);
        statsName = view.findViewById(R.id.runnername);
        statsDuration = view.findViewById(R.id.timeduration);
        statsPace = view.findViewById(R.id.milepace);
        statsPlace = view.findViewById(R.id.overallplace);
        statsGender = view.findViewById(R.id.overallgender);
        statsAgeCategory = view.findViewById(R.id.genderagecategory);
        statsAge = view.findViewById(R.id.genderage);
        statsState = view.findViewById(R.id.genderstate);
        statsCity = view.findViewById(R.id.gendercitystate);

        statsPaceValue = view.findViewById(R.id.milepacevalue);
        statsPlaceValue = view.findViewById(R.id.overallplacevalue);
        statsGenderValue = view.findViewById(R.id.overallgendervalue);
        statsAgeCategoryValue = view.findViewById(R.id.genderagecategoryvalue);
        statsAgeValue = view.findViewById(R.id.genderagevalue);
        statsStateValue = view.findViewById(R.id.genderstatevalue);
        statsCityValue = view.findViewById(R.id.gendercitystatevalue);

        return view;
    }

    /**
     * Each setter below passes its argument straight to setText. Nothing is trimmed, formatted or
     * checked for null here.
     */
    public void setStatsName(String name)
    {
        statsName.setText(name);
    }
    public void setStatsDuration(String time)
    {
        statsDuration.setText(time);
    }
    public void setStatsPace(String pace)
    {
        statsPace.setText(pace);
    }

    public void setStatsPlace(String place)
    {
        statsPlace.setText(place);
    }
    public void setStatsGender(String gender)
    {
        statsGender.setText(gender);
    }
    public void setStatsAgeCategory(String ageCategory)
    {
        statsAgeCategory.setText(ageCategory);
    }
    public void setStatsAge(String age)
    {
        statsAge.setText(age);
    }
    public void setStatsState(String state)
    {
        statsState.setText(state);
    }
    public void setStatsCity(String city)
    {
        statsCity.setText(city);
    }

    /**
     * Value setters. A label and its value must be set separately, because no setter updates both.
     */
    public void setStatsPaceValue(String paceValue)
    {
        statsPaceValue.setText(paceValue);
    }
    public void setStatsPlaceValue(String placeValue)
    {
        statsPlaceValue.setText(placeValue);
    }
    public void setStatsGenderValue(String genderValue)
    {
        statsGenderValue.setText(genderValue);
    }
    public void setStatsAgeCategoryValue(String ageCategoryValue)
    {
        statsAgeCategoryValue.setText(ageCategoryValue);
    }
    public void setStatsAgeValue(String ageValue)
    {
        statsAgeValue.setText(ageValue);
    }
    public void setStatsStateValue(String stateValue)
    {
        statsStateValue.setText(stateValue);
    }
    public void setStatsCityValue(String cityValue)
    {
        statsCityValue.setText(cityValue);
    }

}
