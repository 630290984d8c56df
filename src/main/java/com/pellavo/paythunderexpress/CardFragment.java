/*
 * Fragment that shows one card, either as a blank "new card" layout or as a detail layout filled
 * from a GenericCardModel. newInstance stores the card, the mode flag and the activity context
 * directly in fields. onCreateView reads those fields to choose and fill the layout. loadCardImage
 * then uses the image views that onCreateView looked up, so it must run only after the detail
 * layout has been inflated.
 */
package com.pellavo.paythunderexpress;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pellavo.paythunderexpress.model.GenericCardModel;

public final class CardFragment extends Fragment
{
	@SuppressWarnings("unused")
    private final String logTag = CardFragment.class.getName();
	/**
	 * Set by newInstance; onCreate replaces it only when the saved state holds a parcelable under
	 * the logTag key.
	 */
	private GenericCardModel card = null;
	private boolean addMode = false;
	private ImageView cardImage;
	private ImageView logoImage;
	private ImageView chipImage;
	private Context context;
	/**
	 * fromAdd selects the add-card layout in onCreateView; the context is later used by
	 * loadCardImage for Glide and the files directory.
	 */
	public static CardFragment newInstance(final GenericCardModel c, final Context activityContext, boolean fromAdd)
	{
		final CardFragment cf = new CardFragment();
		cf.card = c;
		cf.addMode = fromAdd;
		cf.context = activityContext;
		return cf;
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null && savedInstanceState.containsKey(this.logTag))
		{
			this.card = ((GenericCardModel) savedInstanceState.getParcelable(this.logTag));
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		View r;
		if(addMode){
			// Add mode fills only the alias text, with the new-card label; the image fields stay
			// null, so loadCardImage must not run in this mode.
			r = inflater.inflate(R.layout.tarjeta_agregar_fragment, null);
			final TextView aliasText = (TextView) r.findViewById(R.id.alias_text);
			aliasText.setText(getString(R.string.new_card));
		}else{
			r = inflater.inflate(R.layout.tarjeta_detalle_fragment, null);

			final TextView cardNumberText = (TextView) r.findViewById(R.id.pan_text);
			final TextView aliasText = (TextView) r.findViewById(R.id.alias_text);
			final TextView cadText = (TextView) r.findViewById(R.id.cad_text);
			final TextView saldoText = (TextView) r.findViewById(R.id.saldo_text);

			cardImage = (ImageView) r.findViewById(R.id.imagen_tarjeta);
			chipImage = (ImageView) r.findViewById(R.id.chipview);
			logoImage = (ImageView) r.findViewById(R.id.imagen_logo_tarjeta);

			// With no card, the detail layout keeps whatever its views were inflated with.
			if(this.card != null) {
				cardNumberText.setText(this.card.getPan());
				aliasText.setText(this.card.getAlias());
				// Expiry is shown as month/year, so 7 and 25 give "7/25".
				cadText.setText(this.card.getCadM() + "/" + this.card.getCadA());
				// The front image loads only when a PAN is present; otherwise the layout's default
				// image stays.
				if (this.card.getPan() != null) {
					this.loadCardImage();
				}
				// When getMon() is 1, the balance is shown and the card number is hidden in its
				// place; any other value shows the number and blanks the balance.
				if (this.card.getMon() == 1) {
					saldoText.setText(this.card.getSaldoMon());
					saldoText.setVisibility(View.VISIBLE);
					cardNumberText.setVisibility(View.INVISIBLE);
				} else {
					saldoText.setText("");
					saldoText.setVisibility(View.INVISIBLE);
					cardNumberText.setVisibility(View.VISIBLE);
				}
			}
		}
		return r;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	public void loadCardImage() {
		String baseDir = this.context.getExternalFilesDir(null).getAbsolutePath();

		// Cargar la imagen frontal de la tarjeta con un fondo por defecto.
		Glide.with(this.context).load(this.card.getFrontCard().getImg()).fitCenter().placeholder(
				R.drawable.cardbackground_world).error(R.drawable.cardbackground_world).crossFade().into(
				cardImage);

		// Chip and logo overlays are hidden for every card once the image load starts, whether or
		// not that load succeeds.
		chipImage.setVisibility(View.INVISIBLE);
		logoImage.setVisibility(View.INVISIBLE);
	}

}
