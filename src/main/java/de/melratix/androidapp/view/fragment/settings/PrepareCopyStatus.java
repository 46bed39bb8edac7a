/*
 * A plain mutable holder with one getter and one setter per field and no logic. Setters store the
 * reference they get and nothing is checked, so every field stays null or false until it is set.
 */
package de.melratix.androidapp.view.fragment.settings;

import java.util.List;

/**
 * The outcome of a PrepareCopyTask: whether the copy can go ahead, the messages to show when it
 * cannot, and the files, source and destination that CopyTask is to use.
 */
class PrepareCopyStatus
{
    /**
     * The getter returns this same list object, so a caller that adds to it changes the status it
     * came from.
     */
    private List<String> messages;
    private boolean success;
    /**
     * Set independently of success; nothing in this class ties the two flags together.
     */
    private boolean continueOnError;
    /**
     * Stored and returned as given, with no copy, like messages.
     */
    private List<String> fileCopyList;
    private String sourceDirectory;
    private String destinationDirectory;

    public List<String> getMessages()
    {
        return messages;
    }

    public void setMessages(List<String> messages)
    {
        this.messages = messages;
    }

    public boolean isSuccess()
    {
        return success;
    }

    public void setSuccess(boolean success)
    {
        this.success = success;
    }

    public boolean isContinueOnError()
    {
        return continueOnError;
    }

    public void setContinueOnError(boolean continueOnError)
    {
        this.continueOnError = continueOnError;
    }

    public List<String> getFileCopyList()
    {
        return fileCopyList;
    }

    public void setFileCopyList(List<String> fileCopyList)
    {
        this.fileCopyList = fileCopyList;
    }

    public String getSourceDirectory()
    {
        return sourceDirectory;
    }

    public void setSourceDirectory(String sourceDirectory)
    {
        this.sourceDirectory = sourceDirectory;
    }

    public String getDestinationDirectory()
    {
        return destinationDirectory;
    }

    public void setDestinationDirectory(String destinationDirectory)
    {
        this.destinationDirectory = destinationDirectory;
    }
}
