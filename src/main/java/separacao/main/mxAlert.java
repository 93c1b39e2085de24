/*
 * Wraps AlertDialog.Builder with the system name as title, and the dialog cannot be dismissed with
 * back. Each button setter records that a button exists, and Show adds a neutral OK only when none
 * was set.
 */
package separacao.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;

/**
 * Caixa de mensagem das telas. Sem botão definido, Show() mostra um "OK" que apenas fecha.
 */
public class mxAlert {

	AlertDialog.Builder builder;
	boolean lBotao = false;

	public mxAlert(Context context, String cMensagem) {
		builder = new AlertDialog.Builder(context);
		builder.setTitle(MenuActivity.cNomeSistema);
		builder.setMessage(cMensagem);
		builder.setCancelable(false);
	}

	/**
	 * A null listener means the No button only closes the dialog.
	 */
	public void setButtonNo(String cTexto) {
		setButtonNo2(cTexto, null);
	}

	public void setButtonNo2(String cTexto, DialogInterface.OnClickListener listener) {
		builder.setNegativeButton(cTexto, listener);
		lBotao = true;
	}

	public void setButtonYes(String cTexto, DialogInterface.OnClickListener listener) {
		builder.setPositiveButton(cTexto, listener);
		lBotao = true;
	}

	public void Show() {
		if (!lBotao)
			builder.setNeutralButton("OK", null);
		builder.show();
	}

	public void ShowMsg(Drawable icone) {
		builder.setIcon(icone);
		Show();
	}
}
