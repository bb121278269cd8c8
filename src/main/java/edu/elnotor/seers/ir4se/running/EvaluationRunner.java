/*
 * Provides a template for command-line evaluation tools: run builds an argparse4j parser through
 * createArgumentParser, parses the arguments, hands the resulting namespace to the subclass's
 * evaluate, and logs the elapsed wall-clock time. Subclasses supply evaluate and can override
 * createArgumentParser to add their own options, because run always obtains its parser from that
 * method before parsing.
 */
package edu.elnotor.seers.ir4se.running;

import edu.elnotor.seers.ir4se.exception.ArgumentValidationException;
import edu.zalvador.cs.severe.ir4se.processor.exception.SearchException;

import java.io.IOException;

import net.sourceforge.argparse4j.ArgumentParsers;
import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.ArgumentParserException;
import net.sourceforge.argparse4j.inf.Namespace;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class EvaluationRunner {
    private static final Logger LOGGER = LoggerFactory.getLogger(EvaluationRunner.class);

    /**
     * Serves as the parser's program name and appears in the start log message; it is protected so
     * subclasses can read it.
     */
    protected String toolName;
    private String toolDescription;


    protected EvaluationRunner(String toolName, String toolDescription) {
        this.toolName = toolName;
        this.toolDescription = toolDescription;
    }

    /**
     * Exceptions from evaluate propagate unchanged, so the finishing time is logged only after a
     * successful evaluation.
     */
    public void run(String[] args) throws IOException, ArgumentValidationException, SearchException {
        ArgumentParser argumentParser = createArgumentParser();
        Namespace arguments;

        try {
            arguments = argumentParser.parseArgs(args);
        } catch (ArgumentParserException e) {
            // argparse4j also reports a help request through an ArgumentParserException, so asking
            // for help ends the process with status 1 as well.
            argumentParser.handleError(e);
            System.exit(1);

            // Java's definite-assignment rule needs this return: exit is an ordinary method call,
            // so without it arguments would count as possibly unassigned below.
            return;
        }

        LOGGER.info(String.format("Beginning evaluation of %s", toolName));

        long startTime = System.currentTimeMillis();
        this.evaluate(arguments);

        long finishTime = System.currentTimeMillis();
        long runTime = finishTime - startTime;
        // Elapsed milliseconds are split into whole minutes and whole seconds. For example, 125000
        // ms prints as 2 minutes and 5 seconds.
        int minutesWhole = (int) (runTime / (60 * 1000));
        int secondsWhole = (int) (runTime % (60 * 1000) / 1000);
        // Only a count of exactly 1 takes the singular, so zero prints as "0 minutes".
        String minutesLabel = minutesWhole == 1 ? "minute" : "minutes";
        String secondsLabel = secondsWhole == 1 ? "second" : "seconds";

        LOGGER.info(String.format(
            "Finished analysis in %d %s and %d %s",
            minutesWhole,
            minutesLabel,
            secondsWhole,
            secondsLabel
        ));
    }

    /**
     * Runs the tool using the given CLI arguments
     * @param arguments The CLI arguments
     */
    protected abstract void evaluate(Namespace arguments) throws ArgumentValidationException, IOException, SearchException;

    /**
     * defaultHelp(true) makes the help text show each option's default value.
     */
    protected ArgumentParser createArgumentParser() {
        return ArgumentParsers.newArgumentParser(this.toolName).defaultHelp(true)
            .description(this.toolDescription);
    }
}
