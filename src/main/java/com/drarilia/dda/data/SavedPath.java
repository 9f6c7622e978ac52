package com.drarilia.dda.data;

/**
 * The settings kept for one host: its folder, user name, load level, thread count, speed limit,
 * document folder and options.
 */
public class SavedPath {
    public String hostName = "";
    public String localPath = "";
    public String userName = "";
    public int loadLevel;
    public int threadCount;
    public int speedLimit;
    public String contentUri = "";
    public int optionOne;
    public boolean optionTwo;
    public boolean optionThree;
}
