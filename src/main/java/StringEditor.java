/*
 * Edits the string literals in a Java class file's constant pool on a MIDP device through the
 * FileConnection API. After construction, loadStrings copies the class to a .bak file and parses
 * the constant pool from that copy. It keeps each UTF entry's text by slot number in strings,
 * keeps the slot named by each CONSTANT_String entry in indices, and lists those texts.
 * commandAction handles every screen's commands by priority: selecting a row opens the edit box, a
 * confirmed edit replaces the slot's text, and Save rebuilds the original file from the .bak,
 * writing the edited UTF entries and copying everything else as read. Because every save reads the
 * .bak, that copy has to exist from loadStrings until the editor closes.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The editor is the CommandListener for every screen it builds, so commandAction tells screens
 * apart by identity and commands by priority.
 */
public final class StringEditor
implements CommandListener
{
    /**
     * Set to 1 only when the FileConnection class can be loaded; the file helpers do nothing while
     * it is 0. The constructor throws otherwise, so it is 1 in every editor that gets built.
     */
    private int fileApiSupported;        //文件类型
	private String fileName; 	//被编辑的class文件
	private Display display;	//显示对象
	private Alert backupAlert;	//备份警告框
	private Alert exitAlert;	//存盘警告框
	private Alert cancelAlert;	//确认取消输入警告框
	private TextBox editBox;	//编辑字符串对话框
	private List readingList;	//正在读取的列表
	private List stringList;	//字符串列表
	private Command saveCommand;	//保存命令
	private Command closeCommand;	//关闭命令
	/**
	 * Scratch space shared by loadStrings and the save path; no step uses more than its first 8
	 * bytes.
	 */
	private byte[] buffer = new byte[16]; //ＩＯ缓冲区
	/**
	 * Raised once for each confirmed edit that changes a text, and set to 0 after a finished load
	 * and after a finished save; Close uses it to choose between the backup question and the
	 * unsaved-changes warning.
	 */
	private int changeCount;        //字符串修改计数
    /**
     * Indexed by constant pool slot, and filled only for UTF entries; slot 0, the second slot of a
     * long or double, and all other kinds of entry stay null.
     */
    private String[] strings; //常数池字符串表
    /**
     * Row r of stringList shows strings[indices[r]], the UTF slot named by the r-th
     * CONSTANT_String entry in pool order. Two String entries that name one slot give two rows
     * sharing that text.
     */
    private int[] indices;    //字符串索引
    /**
     * Row chosen when the edit box was opened; both edit box handlers read and write strings
     * through it.
     */
    private int selectedIndex;//选择字符串索引号

    /**
     * 构造函数
     * @param fileName 文件名
     * @param display 显示对象
     */
    public StringEditor(String fileName, Display display) {
        this.fileName = fileName;
        this.display = display;

        // An implicit list, so selecting a row fires SELECT_COMMAND.
        readingList = new List("Reading Class", List.IMPLICIT);
        backupAlert = new Alert("Confirm", "Leave a backup file?", null, AlertType.CONFIRMATION);

        exitAlert = new Alert("Confirm", "Exit Without Saving the File?", null, AlertType.CONFIRMATION);
        cancelAlert = new Alert("Confirm", "Cancel Input?", null, AlertType.CONFIRMATION);
        // Each alert and the edit box give their first command priority 1 and their second
        // priority 2, and commandAction branches on those numbers, so a changed priority changes
        // which branch runs.
        backupAlert.addCommand(new Command("Is", Command.SCREEN, 1));
        backupAlert.addCommand(new Command("No", Command.SCREEN, 2));
        backupAlert.setCommandListener(this);

        exitAlert.addCommand(new Command("Is", Command.SCREEN, 1));

        exitAlert.addCommand(new Command("No", Command.SCREEN, 2));

        exitAlert.setCommandListener(this);

        cancelAlert.addCommand(new Command("Is", Command.SCREEN, 1));

        cancelAlert.addCommand(new Command("No", Command.SCREEN, 2));

        cancelAlert.setCommandListener(this);

        editBox = new TextBox("Contents of String Operator", "", 60000, TextField.ANY);

        editBox.addCommand(new Command("Confirm", Command.SCREEN, 1));

        editBox.addCommand(new Command("Cancel", Command.SCREEN, 2));

        editBox.setCommandListener(this);
        fileApiSupported = 0;

        // Any Throwable from loading the class, such as ClassNotFoundException or
        // NoClassDefFoundError, ends construction with a NullPointerException carrying the
        // message.
        try {
            Class.forName("javax.microedition.io.file.FileConnection");
            fileApiSupported = 1;
        } catch (Throwable throwable) {
            throw new NullPointerException("Your phone system does not support this feature");
        }
            // loadStrings has to be called once after construction, because stringList, strings
            // and indices are created there and commandAction depends on them.
            display.setCurrent(readingList);
    }

    /**
     * 加载常数池中的字符串
     */
    public final void loadStrings() {
        
        readingList.setTitle("Reading ...");
        
        // A new implicit list is built on each load; Save and Close get priorities 1 and 2, and
        // the list's own select command arrives with priority 0.
        stringList = new List(this.fileName, List.IMPLICIT);

        saveCommand = new Command("Save", Command.OK, 1);

        closeCommand = new Command("Close", Command.EXIT, 2);

        stringList.addCommand(this.saveCommand);

        stringList.addCommand(this.closeCommand);

        stringList.setCommandListener(this);
        
        display.setCurrent(stringList);

        // Any older backup is removed, then the class is copied to .bak and parsed from that copy.
        // Save later reads this same .bak to rewrite the original.
        deleteFile(fileName + ".bak");
        Connection connection = null;
        try {
            copyFile(fileName, fileName + ".bak");
            StreamConnection streamconnection = (StreamConnection)Connector.open("file://" + fileName + ".bak");

            connection = streamconnection;
            DataInputStream datainputstream = streamconnection.openDataInputStream();

            int i = 0;
            int stringCount = 0;
            // Skips the 4-byte magic number and the two 2-byte version fields, 8 bytes in all.
            datainputstream.read(buffer, 0, 8);
            datainputstream.read(buffer, 0, 2);
            // Big-endian unsigned 16-bit count; bytes 0x01 0x2C give 1*256 + 44 = 300. Valid slots
            // run from 1 to count - 1, so the loop starts at 1.
            int count = (buffer[0] & 0xff) << 8 | buffer[1] & 0xff;
            //常数池项目个数
            strings = new String[count];
            // count is an upper bound, since there cannot be more String entries than slots; only
            // the first stringCount cells get filled.
            int[] stringIndices = new int[count];
            for(i = 1; i < count; i++) {
            // Refresh the progress title only once every 16 entries, on indices 15, 31, 47 and so
            // on. For example, i = 47 with count = 200 shows "23%".
            if((i & 0xf) == 15)
                readingList.setTitle("Reading ..." + 100 * i / count + "%");
            //取标志
            datainputstream.read(buffer, 0, 1);
            
            // Each case reads exactly the body of its entry, so the next read lands on the next
            // tag. Tags 0, 2 and unlisted values consume only the tag byte.
            switch(buffer[0] & 0xff)
            {
            case 1:
                //标志1为ＵＴＦ字符串
                strings[i] = datainputstream.readUTF(); //取出字符串
                break;

            case 6:
                //8个字节占用２个
                datainputstream.read(buffer, 0, 8);
                i++;
                break;
            case 5:
                //8个字节占用２个
                datainputstream.read(buffer, 0, 8);
                i++;
                break;
            case 12:
                datainputstream.read(buffer, 0, 4);
                // 12	CONSTANT_NameAndType_info	4
                break;

            case 11:
                datainputstream.read(buffer, 0, 4);
                // 11	CONSTANT_InterfaceMethodref_info	4
                break;

            case 4:
                datainputstream.read(buffer, 0, 4);
                // 4	CONSTANT_Float_info	4
                break;

            case 3:
                datainputstream.read(buffer, 0, 4);
                // 3	CONSTANT_Integer_info	4
                break;

            case 10:
                datainputstream.read(buffer, 0, 4);
                // 10	CONSTANT_Methodref_info	4
                break;

            case 9:
                datainputstream.read(buffer, 0, 4);
                // 9	CONSTANT_Fieldref_info	4
                break;

            case 7:
                // 7CONSTANT_Class_info
                datainputstream.read(buffer, 0, 2);
                break;

            case 8:
                datainputstream.read(buffer, 0, 2);
                // Only the slot number is kept here, because a String entry may come before the
                // UTF entry it names; the text is looked up once the loop is done.
                stringIndices[stringCount++] = (buffer[0] & 0xff) << 8 | buffer[1] & 0xff;
                break;
            case 0:
            case 2:
            default:
                break;

            } //case
        } //for

            //使用变長的方法
            this.indices = new int[stringCount]; //索引的实际个数
            // indices is trimmed to stringCount entries, so its length is the number of list rows.
            System.arraycopy(stringIndices, 0, this.indices, 0, stringCount);
        datainputstream.close();
        } catch(IOException ioexception) {
            // On a read or copy error, close the connection and return without filling the list.
            // changeCount keeps its old value.
            try {
                if(connection != null)
                    connection.close();
            } catch(IOException ioexception1) { }
            Alert alert = new Alert("Error", ioexception.toString(), null, AlertType.ERROR);
            // After the alert the reading screen is shown again. strings may already hold the new
            // partial table while indices keeps its previous value.
            display.setCurrent(alert, readingList);

            return;
        }
        
        //遍历字符串，并填充编辑列表
        int index = 0;
        for(; index < this.indices.length; index++) {
            // Rows are appended in indices order, which lets commandAction map row r back to
            // indices[r].
            stringList.append(strings[this.indices[index]], null);
        }

        stringList.setTitle("Contains String");
        try {
            // The data stream was already closed in the try block; this closes the .bak connection
            // itself.
            connection.close();
        } catch(IOException ioexception1) { }
        changeCount = 0;
    }

    /**
     * 删除文件
     * @param fileName 文件名
     */
    private void deleteFile(String fileName) {
        // Any IOException is swallowed, so a caller cannot tell whether a file was actually
        // removed.
        switch(fileApiSupported) {
        case 1:
            FileConnection fileconnection = null;
            try {
                fileconnection = (FileConnection)Connector.open("file://" + fileName);

                fileconnection.delete();
                fileconnection.close();
                break;
            } catch(IOException ioexception) {
                // delete throws when the file is missing, and the connection is still open.
                try {
                    if(fileconnection != null)
                        fileconnection.close();
                } catch(IOException ioexception1) { }
            }
            break;
        }
    }

    /**
     * 文件是否存在
     * @param fileName 文件名
     * @return 文件存在时为true
     */
    private boolean fileExists(String fileName) {
        boolean exists = false;
        // A name ending in ":/" counts as a drive root and is reported present without being
        // opened. For any other name, an IOException gives false.
        if(fileName.endsWith(":/"))
            return true; //根驱动器
        switch (fileApiSupported) {
        case 1:
            try {
                FileConnection fileconnection = (FileConnection)Connector.open("file://" + fileName);

                exists = fileconnection.exists();
                fileconnection.close();
            } catch(IOException ioexception) { }
            break;
        }
        return exists;
    }

    private void createFile(String fileName) {
        switch(fileApiSupported)
        {
        case 1:
            try
            {
                // Errors from create are swallowed, for example when the file already exists, so
                // the later open for writing is what reports a failure.
                FileConnection fileconnection = (FileConnection)Connector.open("file:///" + fileName);
                fileconnection.create();
                fileconnection.close();
            }
            catch(IOException ioexception) { }
            break;
        }
    }

    private int fileSize(String fileName) {
        int size;
        size = 0;
        switch(fileApiSupported)
        {
        case 1:
            try
            {
                FileConnection fileconnection = (FileConnection)Connector.open("file:///" + fileName);
                // Returns 0 when the open or the size query fails, and copyFile then falls back on
                // available().
                size = (int)fileconnection.fileSize();
                fileconnection.close();
            }
            catch(IOException ioexception) { }
            break;
        }

        return size;
    }

    /**
     * 复制文件
     * @param fileName 源文件名
     * @param destFileName 目标文件名
     */
    private void copyFile(String fileName, String destFileName) throws IOException {
        DataInputStream datainputstream = null;
        DataOutputStream dataoutputstream = null;
        StreamConnection source = null;
        StreamConnection target = null;
        // The target is deleted if present and created empty, so the WRITE connection starts on an
        // empty file.
        if(fileExists(destFileName))
            deleteFile(destFileName);
            createFile(destFileName);
        try {
            int size = fileSize(fileName);
            source = (StreamConnection)Connector.open("file://" + fileName, Connector.READ);

            target = (StreamConnection)Connector.open("file://" + destFileName, Connector.WRITE);

            try {
                datainputstream = source.openDataInputStream();
                dataoutputstream = target.openDataOutputStream();
                //copy文件
                byte block[] = new byte[2048];
                int available = datainputstream.available();
                int left = 0;
                // left is the larger of the reported size and available(). For a 5000-byte file
                // with available() at 0, left is 5000 and the loop copies 2048, 2048 and then 904
                // bytes.
                left = size <= available ? available : size;
                while(left > 0) {
                    int n = Math.min(block.length, left);
                    // readFully throws EOFException when the file ends before n bytes, so a size
                    // larger than the file ends in the catch below.
                    datainputstream.readFully(block, 0, n);
                    dataoutputstream.write(block, 0, n);
                    left -= n;
                }
                //close;
                datainputstream.close();
                dataoutputstream.close();
            } catch(IOException ioexception) {
                // An incomplete copy is reported, so that nothing reads it as the class.
                if(datainputstream != null)
                    datainputstream.close();
                if(dataoutputstream != null)
                    dataoutputstream.close();
                throw ioexception;
            }
            source.close();
            target.close();
            return;
            //　异常处理;
        } catch(IOException ioexception1) {
            try {
                if(source != null)
                    source.close();
                if(target != null)
                    target.close();
            }catch(IOException ioexception2) { }
            // The caller gets the same exception after both connections are closed; errors from
            // close are dropped so they cannot replace it.
            throw ioexception1;
        }
    }

    /**
     * 事件处理
     * @param command 命令
     * @param displayable 显示对象
     */
    public final void commandAction(Command command, Displayable displayable) {
        if(displayable == stringList) {
            // Commands on the list are told apart only by priority: 0 is the select command, 1 is
            // Save and 2 is Close.
            switch(command.getPriority()) {
            // A negative selected index means no row is selected, and the command is ignored.
            // setString throws IllegalArgumentException if the text is longer than the box's
            // maximum size.
            case 0:
                //取选取的字符串
                if((selectedIndex = stringList.getSelectedIndex())< 0)
                    return;
                //　到编辑框;
                editBox.setString(strings[indices[selectedIndex]]);
                display.setCurrent(editBox);
                break;
            case 1:
                    //保存已更新的文件
                    stringList.setTitle("Writing ...");
                    //重新保存修改过的文件
                    StreamConnection target = null;
                    StreamConnection source = null;
                    DataInputStream datainputstream = null;
                    DataOutputStream dataoutputstream = null;

                    // The .bak size is read before the original is deleted and recreated empty. If
                    // a later step fails, the original may be left partly written while the .bak
                    // still holds the copy from loadStrings.
                    int backupSize = fileSize(fileName + ".bak");
                    deleteFile(fileName);
                    createFile(fileName);
                    try {
                        source = (StreamConnection)Connector.open("file://" + fileName + ".bak", Connector.READ);

                        target = (StreamConnection)Connector.open("file://" + fileName, Connector.WRITE);

                        datainputstream = source.openDataInputStream();

                        dataoutputstream = target.openDataOutputStream();

                        int count = 0;
                        //读取4个魔数标识和版本
                        datainputstream.read(buffer, 0, 8);
                        //　写入4个魔数标识和版本;
                        dataoutputstream.write(buffer, 0, 8);
                        datainputstream.read(buffer, 0, 2);
                        //　取常数池索引个数;
                        dataoutputstream.write(buffer, 0, 2);
                        count = (buffer[0] & 0xff) << 8 | buffer[1] & 0xff;
                        //累加头长度
                        int readCount = count + 9;
                        int j = 1;
                        for(; j < count;j++) {
                            //显示进度
                            if((j & 0xf) == 15)
                                stringList.setTitle("Writing ..." + 100 * j / count + "%");
                            datainputstream.read(buffer, 0, 1);
                            dataoutputstream.write(buffer, 0, 1);

                            switch(buffer[0] & 0xff) {
                            case 1:
                                // writeUTF writes a 2-byte length and then modified UTF-8, the
                                // same layout as a UTF constant, so an edited entry may change
                                // length while its old bytes are skipped. Text that encodes to
                                // more than 65535 bytes throws UTFDataFormatException, which lands
                                // in the catch.
                                if(strings[j] != null) {
                                    dataoutputstream.writeUTF(strings[j]);
                                    datainputstream.read(buffer, 0, 2);
                                    int k = (buffer[0] & 0xff) << 8 | buffer[1] & 0xff;
                                    datainputstream.read(new byte[k]);  
                                    // Count the input length, not the rewritten length, because readCount
                                    // is compared with the size of the .bak file.
                                    readCount += k + 2;
                                    break;
                                }
                                // With no text for the slot, the entry's original length and bytes
                                // are copied through unchanged.
                                datainputstream.read(buffer, 0, 2);
                                int length = (buffer[0] & 0xff) << 8 | buffer[1] & 0xff;
                                byte bytes[] = new byte[length];
                                datainputstream.read(bytes);
                                dataoutputstream.write(bytes);
                                readCount += bytes.length + 2;
                                 break;

                            case 12:
                                datainputstream.read(buffer, 0, 4);
                                dataoutputstream.write(buffer, 0, 4);
                                readCount += 4;
                                break;

                            case 11:
                                datainputstream.read(buffer, 0, 4);
                                dataoutputstream.write(buffer, 0, 4);
                                readCount += 4;
                                break;

                            case 4:
                                datainputstream.read(buffer, 0, 4);
                                dataoutputstream.write(buffer, 0, 4);
                                readCount += 4;
                                break;

                            case 3:
                                datainputstream.read(buffer, 0, 4);
                                dataoutputstream.write(buffer, 0, 4);
                                readCount += 4;
                                break;

                            case 10:
                                datainputstream.read(buffer, 0, 4);
                                dataoutputstream.write(buffer, 0, 4);
                                readCount += 4;
                                break;

                            case 9:
                                datainputstream.read(buffer, 0, 4);
                                dataoutputstream.write(buffer, 0, 4);
                                readCount += 4;
                                break;

                            case 7:
                                datainputstream.read(buffer, 0, 2);
                                dataoutputstream.write(buffer, 0, 2);
                                readCount += 2;
                                break;

                            case 5:
                                datainputstream.read(buffer, 0, 8);
                                dataoutputstream.write(buffer, 0, 8);
                                j++;
                                // This is 8 bytes of body minus 1. The skipped second slot already
                                // added a tag byte to readCount that the file does not have.
                                readCount += 7;
                                break;

                            case 6:
                                datainputstream.read(buffer, 0, 8);
                                dataoutputstream.write(buffer, 0, 8);
                                j++;
                                readCount += 7;
                                break;

                            case 8:
                                datainputstream.read(buffer, 0, 2);
                                dataoutputstream.write(buffer, 0, 2);
                                readCount += 2;
                                break;
                            case 0:
                            case 2:
                            // These tags write only the tag byte, matching loadStrings, which read
                            // no body for them either.
                            default:
                           }
                        }
                        stringList.setTitle("Find ...");
                        // 生成class;
                        byte block[] = new byte[2048];
                        int available = datainputstream.available();
                        int left = 0;
                        // Everything after the pool is copied raw. The amount is the larger of
                        // backupSize - readCount and available(); for a 3000-byte .bak with
                        // readCount 1200 that is 1800 bytes, sent in a single block.
                        left = backupSize - readCount <= available ? available : backupSize - readCount;
                        while(left > 0) {
                            int n = Math.min(block.length, left);
                            datainputstream.readFully(block, 0, n);
                            dataoutputstream.write(block, 0, n);
                            left -= n;
                        }
                        dataoutputstream.close();
                        datainputstream.close();
                        target.close();
                        source.close();
                        // Only a completed write clears the counter, so Close still warns after a
                        // failed one.
                        changeCount = 0;
                        //文件关闭
                    } catch(IOException ioexception) {
                        //　出现异常先关闭文件流关闭

                        if(dataoutputstream != null)
                            try {
                                dataoutputstream.close();
                            } catch(IOException ioexception1) { }
                        if(datainputstream != null)
                            try {
                                datainputstream.close();
                            } catch(IOException ioexception2) { }
                        if(target != null)
                            try {
                                target.close();
                            } catch(IOException ioexception3) { }
                        if(source != null)
                            try {
                                source.close();
                            } catch(IOException ioexception4) { }
                        Alert errorAlert = new Alert("Error", ioexception.toString(), null, AlertType.ERROR);
                        // The alert returns to the list. The title reset after the catch runs on
                        // both the success and the failure path.
                        display.setCurrent(errorAlert, stringList);
                    }
                    stringList.setTitle("Contains String");

                    break;
            case 2:
                // With no unsaved edits, the backup question is asked; otherwise exitAlert warns
                // first.
                if(changeCount == 0)
                    display.setCurrent(backupAlert);
                else 
                    //　警告存盘退出
                    display.setCurrent(exitAlert);
                break;
            }
        } else
        if(displayable == editBox) {
            switch(command.getPriority()) {
            case 1:
                // Only text that differs from the slot's current value counts as a change. The new
                // text goes into the shared strings slot but only the selected row is relabeled,
                // so another row naming the same slot keeps its old label.
                if(!editBox.getString().equals(strings[indices[selectedIndex]])) {
                    stringList.set(stringList.getSelectedIndex(), strings[indices[selectedIndex]] = editBox.getString(), null);
                    changeCount++;
                }
                display.setCurrent(stringList);
                break;
            case 2:
                // Cancel goes straight back when the text is unchanged; otherwise cancelAlert asks
                // first.
                if(editBox.getString().equals(strings[indices[selectedIndex]]))
                    display.setCurrent(stringList);
                else 
                    //　警告取消即将丢失已更改的信息
                    display.setCurrent(cancelAlert);
                break;
            }
        } else
        if(displayable == cancelAlert)
        {
            switch(command.getPriority()) {
            // Is discards the typed text, since strings was never updated; No goes back to the
            // edit box with the text still in it.
            case 1:
                display.setCurrent(stringList);
                break;
            case 2:
                display.setCurrent(editBox);
                break;
            }
        } else
        if(displayable == exitAlert) {
            switch(command.getPriority()) {
            case 1:
                // Is closes through MainMidlet.closeEditor without asking about the backup and
                // without clearing strings or indices; No goes back to the list with the edits
                // kept.
                MainMidlet.closeEditor();
                break;
            case 2:
                display.setCurrent(stringList);
                break;
            }
            //　刪除备份文件退出
        } else
        if(displayable == backupAlert) {
            switch(command.getPriority()) {
            // No deletes the .bak and Is keeps it; in both cases the tables are dropped and the
            // editor is closed.
            case 2:
                deleteFile(fileName + ".bak");
                break;
            case 1:
            }
            strings = null;
            indices = null;
            MainMidlet.closeEditor();
        }
    }
}
