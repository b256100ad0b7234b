/*
 * Static file helpers built on java.io.File: recursive directory deletion, single-file deletion,
 * existence checks, byte copy and directory creation. Each helper reports failure by returning
 * false instead of throwing.
 */
package com.sdk.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileUtils {

	/**
	 * 递归的删除文件
	 * 
	 * @param sPath 文件夹路径
	 * @return
	 */
	public static boolean deleteDirectory(String sPath) {
		// 如果sPath不以文件分隔符结尾，自动添加文件分隔符
		if (!sPath.endsWith(File.separator)) {
			sPath = sPath + File.separator;
		}
		File dirFile = new File(sPath);
		// 如果dir对应的文件不存在，或者不是一个目录，则退出
		if (!dirFile.exists() || !dirFile.isDirectory()) {
			System.out.println("删除目录失败：" + sPath + "不存在！");
			return false;
		}
		boolean flag = true;
		// 删除文件夹下的所有文件(包括子目录)
		File[] files = dirFile.listFiles();
		// Files are removed through deleteSingleFile and subdirectories by recursion. The first
		// failure stops the loop, and the directory itself is then left in place.
		for (int i = 0; i < files.length; i++) {
			// 删除子文件
			if (files[i].isFile()) {
				flag = deleteSingleFile(files[i].getAbsolutePath());
				if (!flag)
					break;
			}
			// 删除子目录
			else if (files[i].isDirectory()) {
				flag = deleteDirectory(files[i].getAbsolutePath());
				if (!flag)
					break;
			}
		}
		if (!flag) {
			System.out.println("删除目录失败！");
			return false;
		}
		// 删除当前目录
		if (dirFile.delete()) {
			System.out.println("删除目录" + sPath + "成功！");
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 文件是否存在
	 * 
	 * @param filepath
	 * @return false 为不存在
	 */
	public static boolean fileIsExists(String filepath) {
		try {
			File file = new File(filepath);
			if (!file.exists()) {
				return false;
			}
		} catch (Exception e) {
			// Exceptions such as a null path count as not existing.
			return false;
		}
		return true;
	}

	/** 删除单个文件
	 * @param   sPath    被删除文件的文件名
	 * @return 单个文件删除成功返回true，否则返回false
	 */
	public static boolean deleteSingleFile(String sPath) {
		try {
			File file = new File(sPath);
			// 如果文件路径所对应的文件存在，并且是一个文件，则直接删除
			if (file.exists() && file.isFile()) {
				if (file.delete()) {
					return true;
				}
			}
		}catch (Exception e){

		}
		return false;
	}

	/**
	 * 复制单个文件
	 * 
	 * @param oldPath String 原文件路径
	 * @param newPath String 复制后路径
	 * @return boolean 复制成功返回true，否则返回false
	 */
	public static boolean copyFile(String oldPath, String newPath) {
		try {
			int byteread = 0;
			File oldfile = new File(oldPath);
			if (!oldfile.exists()) { // 文件不存在时
				return false;
			}else if (!oldfile.isFile()) {
				return false;
			} else if (!oldfile.canRead()) { // 文件不能读取
				return false;
			}
			// FileOutputStream truncates or creates newPath, and its parent directory must exist
			// or the copy returns false. Try-with-resources closes both streams even on failure.
			try (FileInputStream inStream = new FileInputStream(oldPath); // 读入原文件
					FileOutputStream fs = new FileOutputStream(newPath)) {
				byte[] buffer = new byte[1024];
				while ((byteread = inStream.read(buffer)) != -1) {
					fs.write(buffer, 0, byteread);
				}
				fs.flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 目录存在或创建成功时返回true
	 *
	 * @param dirPath 目录路径
	 */
	public static boolean createOrExistsDir(String dirPath) {
		File dir = new File(dirPath);
		// True if the path is already a directory or mkdirs creates it with any parents. An
		// existing plain file at the path gives false.
		return dir.isDirectory() || dir.mkdirs();
	}

}
