/*
 * Holds an ffmpeg argument list as one newline-joined string so it can travel between Android
 * components as a Parcelable. Builder appends options, adding "-" when it is missing, and values,
 * each after a newline. getCommandList splits that string back into separate arguments.
 */
package com.dalverio.mp3cutterjoiner.ffmpeg;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;

public class Command implements Parcelable {
    private static final String COMMAND_SEPARATOR = "\n";
    private String mCommand;

    private Command(String commandList) {
        mCommand = commandList;
    }

    /**
     * Returns a new list on each call, so callers such as runFmpegCommand can insert arguments
     * without changing mCommand. Example: "-i\na.mp3" gives ["-i", "a.mp3"]. A value that itself
     * contains a newline becomes two arguments, and an empty command gives one empty element.
     */
    public ArrayList<String> getCommandList() {
        return new ArrayList<>(Arrays.asList(mCommand.split(COMMAND_SEPARATOR)));
    }

    public String getCommandChain() {
        return mCommand;
    }

    public static class Builder {
        private static final String OPTION_PREFIX = "-";
        StringBuilder commandBuilder;

        public Builder() {
            commandBuilder = new StringBuilder();
        }

        public Builder addCommand(String option, String value) {
            if (option != null) {
                commandBuilder.append(COMMAND_SEPARATOR);
                // The prefix check runs before trimming, so "ss" becomes "-ss" and "-y" is kept as
                // is.
                if (!option.startsWith(OPTION_PREFIX)) {
                    commandBuilder.append(OPTION_PREFIX);
                }
                commandBuilder.append(option.trim())
                        .append(COMMAND_SEPARATOR)
                        .append(value == null ? null : value.trim());
            }
            return this;
        }

        public Builder addOption(String option) {
            if (option != null) {
                commandBuilder.append(COMMAND_SEPARATOR);
                if (!option.startsWith(OPTION_PREFIX)) {
                    commandBuilder.append(OPTION_PREFIX);
                }
                commandBuilder.append(option.trim());
            }
            return this;
        }

        public Builder addValue(String value) {
            if (value != null) {
                commandBuilder.append(COMMAND_SEPARATOR);
                commandBuilder.append(value.trim());
            }
            return this;
        }

        public Command build() {
            // The trim removes the newline that the first add call put in front of everything.
            return new Command(commandBuilder.toString().trim());
        }
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The single string is the whole state, and the Parcel constructor reads it back in the
        // same order.
        dest.writeString(this.mCommand);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected Command(Parcel in) {
        this.mCommand = in.readString();
    }

    public static final Parcelable.Creator<Command> CREATOR = new CommandCreator();

    static class CommandCreator implements Parcelable.Creator<Command> {

        @Override
        public Command createFromParcel(Parcel source) {
            return new Command(source);
        }

        @Override
        public Command[] newArray(int size) {
            return new Command[size];
        }
    }
}
