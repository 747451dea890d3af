package com.solsarex.port;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** O que a pasta do jogo precisa ter: o Storm 4 de PC (base) e, por cima, o Evolution. */
final class EvoData {

    private EvoData() {}

    /** O Storm 4 de PC está nessa pasta: NSUNS4.exe e a pasta data. */
    static boolean hasBase(String path) {
        return new File(path, "NSUNS4.exe").isFile() && new File(path, "data").isDirectory();
    }

    /** O que ainda falta para jogar com o Evolution, separado por vírgulas; vazio quando nada. */
    static String missing(String path) {
        List<String> out = new ArrayList<>();
        if (!new File(path, "NSUNS4.exe").isFile()) out.add("NSUNS4.exe");
        if (!new File(path, "data").isDirectory()) out.add("the data folder");
        if (!new File(path, "data_evo").isDirectory()) out.add("Evolution (the data_evo folder)");
        return String.join(", ", out);
    }

    /** Nome do pacote na tela. */
    static String label(String pacote) {
        if ("evo_lite".equals(pacote)) return "Lite + Evolution";
        if ("evo_full".equals(pacote)) return "Full + Evolution";
        if ("evo_mod".equals(pacote)) return "Evolution only";
        return String.valueOf(pacote);
    }
}
