/*
 * Asks for one text value and returns it to the caller in the result intent. Confirm returns
 * RESULT_OK with the trimmed text; Cancel returns RESULT_CANCELED with no data. The keyboard's
 * Done key goes through the same confirm handler. Subclasses such as getPrisma change only the
 * title and the extras, by overriding getRetorno.
 */
package separacao.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

/**
 * Pede o local de referência onde a mercadoria separada fica (mxpetcfi.cfirprpet) e o devolve
 * no extra "REFERENCIA".
 */
public class getReferencia extends Activity
{
	TextView lbTitulo,btVoltar,btConfir;
	EditText edReferencia;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must run before setContentView, because Android throws when a window feature is
		// requested after content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.frm_referencia);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		lbTitulo = (TextView) findViewById(R.id.referenciaTitulo);
		btVoltar = (TextView) findViewById(R.id.referenciaCancelar);
		btConfir = (TextView) findViewById(R.id.referenciaConfirmar);
		edReferencia = (EditText) findViewById(R.id.editReferencia);

		lbTitulo.setText("Local de referência");

		edReferencia.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only IME_ACTION_DONE is taken over; returning false for other actions leaves
				// them to the default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					btConfir.performClick();
					return true;
				}
				return false;
			}
		});

		btVoltar.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		btConfir.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Empty input is not refused: an empty field returns RESULT_OK with an empty
				// string.
				setResult(RESULT_OK, getRetorno(edReferencia.getText().toString().trim()));
				finish();
			}
		});
	}

	protected Intent getRetorno(String cValor)
	{
		Intent intRet = new Intent();
		intRet.putExtra("REFERENCIA", cValor);
		return intRet;
	}
}
