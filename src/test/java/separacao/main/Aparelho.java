package separacao.main;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

/**
 * A parte do telefone que o Robolectric não faz: a pasta de dados do app em
 * /data/data/Separacao.main, a reprodução dos sons e as tarefas em segundo plano até o fim.
 */
public class Aparelho {

	public static void prepara() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File fBanco = context.getDatabasePath("separacao.db");
		fBanco.getParentFile().mkdirs();
		Path pDados = Paths.get("/data/data/Separacao.main");
		Files.createDirectories(pDados.getParent());
		Files.deleteIfExists(pDados);
		Files.createSymbolicLink(pDados, Paths.get(context.getApplicationInfo().dataDir));

		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Roda o que ficou na fila da linha principal (os onPostExecute, entre outros). */
	public static void roda() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
