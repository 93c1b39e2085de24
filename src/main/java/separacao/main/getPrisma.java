package separacao.main;

import android.content.Intent;
import android.os.Bundle;

/**
 * Pede o prisma do pedido recebido em "CODPED" e devolve os extras "PRISMA" e "CODPED".
 */
public class getPrisma extends getReferencia
{
	String cCodPed;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		cCodPed = getIntent().getStringExtra("CODPED");
		lbTitulo.setText("Prisma do pedido " + cCodPed);
	}

	@Override
	protected Intent getRetorno(String cValor)
	{
		Intent intRet = new Intent();
		intRet.putExtra("PRISMA", cValor);
		intRet.putExtra("CODPED", cCodPed);
		return intRet;
	}
}
