/*
 * Feeds a fragment pager with one CardFragment per card model, and can append a placeholder model
 * that stands for adding a new card. The constructor keeps the caller's list object itself, so an
 * appended placeholder also lands in the caller's list. A placeholder is appended only when the
 * list's last entry is not one already, so building the adapter twice over the same list adds it
 * once. getItem flags the final page as the placeholder page, and getPageTitle uses each card's
 * alias.
 */
package com.pellavo.paythunderexpress.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.pellavo.paythunderexpress.CardFragment;
import com.pellavo.paythunderexpress.R;
import com.pellavo.paythunderexpress.model.CardInfo;
import com.pellavo.paythunderexpress.model.GenericCardModel;
import com.pellavo.paythunderexpress.util.AppUtils;

import java.util.ArrayList;

public class CardPagerAdapter extends FragmentStatePagerAdapter {

    // Tag
    public static final String tag = CardPagerAdapter.class.getName();

    // Credit cards
    private ArrayList<GenericCardModel> cards = new ArrayList<GenericCardModel>();

    // Context
    private Context context = null;

    // Constructor
    public CardPagerAdapter(FragmentManager manager, Activity activity, ArrayList<GenericCardModel> cards, boolean addCard) {
        super(manager);

        // A null list leaves the empty list from the field initializer in place, so the pager has
        // no pages and no placeholder even when addCard is true.
        if ( cards != null ) {

            this.cards = cards;

            if ( addCard )  {

                if ( !hasNewCardPlaceholder(cards) ) {

                    // Add the new card placeholder

                    GenericCardModel newCard = new GenericCardModel("","","NEW_CARD","","",0,"","",-1,-1,new CardInfo(),new CardInfo(),false,false);
                    this.cards.add(newCard);
                    AppUtils.logMessage("### Se a\u00f1ade NEW_CARD", " " + cards.size());

                }

            }

        }
        // The context is stored even when cards is null, because fragments and the fallback page
        // title both need it.
        this.context = activity;

    }

    // Check if "new card" placeholder is already added
    private boolean hasNewCardPlaceholder(ArrayList<GenericCardModel> cards) {

        boolean placeholder;

        // An empty list cannot end in a placeholder, and returning early also avoids reading index
        // -1.
        if ( cards.size() == 0 ) {
            placeholder =  false;
        }
        else {

            // Only the last entry is inspected, because the constructor appends the placeholder at
            // the end of the list.
            GenericCardModel card = cards.get(cards.size()-1);

            if ( card.getIdTarjeta().equals("") && card.getPan().equals("NEW_CARD") && card.getType() == -1 && card.getSubtype() == -1 ) {
                placeholder = true;
            }
            else {
                placeholder = false;
            }
        }

        return placeholder;
    }

    @Override
    public Fragment getItem(int i) {

        // If we need to show the placeholder for a new card

        boolean isLast;

        // Only the final page can count as the placeholder page, and here the test is a
        // case-insensitive pan comparison alone, looser than the constructor's four-field check.
        if ( i+1 == cards.size() && cards.get(i).getPan().equalsIgnoreCase("NEW_CARD") ) {

            isLast = true;
        }
        else {

            isLast = false;
        }

        return CardFragment.newInstance(cards.get(i),context, isLast);
    }

    @Override
    public int getCount() {

        return cards == null ? 0 : cards.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {

        // Any position at or past the card count falls back to the localized add-card string
        // instead of reading past the end of the list.
        return (position < cards.size()) ? cards.get(position).getAlias() : context.getString(R.string.agregar_tarjeta_sin_validar);
    }

}
