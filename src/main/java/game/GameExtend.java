package game;

import adapter.AdaIO;
import common.Extend;
import common.ScriptObj;
import engine.GsVM;
import game.extension.LcgRandom;
import game.extension.VersionListParser;

import java.io.InputStream;

/**
 * The game's own built-ins, asked by ScriptCommands for every name no engine layer knows. They hand
 * scripts the classes in game.extension; a name this class does not know goes on to the application.
 */
public class GameExtend implements Extend {

    private LcgRandom random = new LcgRandom();

    @Override
    public boolean invokeFunction(GsVM gsVM, String methodName, Object param, Object bridge) {
        ScriptObj[] args = (ScriptObj[]) param;
        ScriptObj result = (ScriptObj) bridge;
        switch (methodName) {
            case "ExtRandomSeed_1":
                random.setSeed(args[0].getNum());
                result.clear();
                return true;
            case "ExtRandomGetSeed_0":
                result.setNum(random.getSeed());
                return true;
            case "ExtRandomInt_1":
                result.setNum(random.nextInt(args[0].getNum()));
                return true;
            case "ExtRandomRange_2":
                result.setNum(random.nextIntInRange(args[0].getNum(), args[1].getNum()));
                return true;
            case "ExtRandomFloat_0":
                result.setDec(random.nextFloat());
                return true;
            case "ExtVersionList_1":
                result.setStr(parseVersionList(args[0].getStr()));
                return true;
            default:
                return false;
        }
    }

    /** The version list resource as JSON text, or null when it is missing or malformed. */
    private static String parseVersionList(String name) {
        try (InputStream in = AdaIO.getResourceContent(name)) {
            return in == null ? null : VersionListParser.parseVersionList(in.readAllBytes());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void destroy() {
        random = null;
    }

    @Override
    public void restart() {
        // A restarted game draws a new sequence, as a fresh start does.
        random = new LcgRandom();
    }
}
