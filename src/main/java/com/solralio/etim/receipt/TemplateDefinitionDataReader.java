package com.solralio.etim.receipt;

import com.solralio.commons.IOUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads .tdf template definitions from one directory.
 */
public class TemplateDefinitionDataReader {

	private static Logger log = LoggerFactory.getLogger(TemplateDefinitionDataReader.class);
	private static final String LS = System.getProperty("line.separator");
	private final File _templateDirectory;

	/**
	 * A definition with no file path, offered as the "No Template" choice.
	 */
	private static TemplateDefinitionData createNoTemplateDefinition() throws InvalidTemplateDefinitionDataException {
		TemplateDefinitionData tdd = new TemplateDefinitionData();

		String strData = "TEMPLATE_NAME=No Template" + LS;
		tdd.parseData(strData);

		return tdd;
	}

	/**
	 * Only null is rejected here; whether the directory exists is checked when reading.
	 */
	public TemplateDefinitionDataReader(File templateDirectory) {
		if (null == templateDirectory) {
			String strMsg = "The Directory passed as argument is null or empty.";
			log.error(strMsg);

			throw new IllegalArgumentException(strMsg);
		}

		_templateDirectory = templateDirectory;
	}

	/**
	 * The result always starts with the "No Template" entry, followed by one entry per usable .tdf
	 * in listFiles order. A path that is not a directory yields only that entry.
	 */
	public TemplateDefinitionData[] getTemplateDefinitions() throws IOException {
		log.debug("ENTER");

		List<TemplateDefinitionData> dataList = new ArrayList<TemplateDefinitionData>();

		// Create an entry into the array for the default "No Template" case
		// choice in the UI.
		log.debug("Creating the No Template Definition data");
		TemplateDefinitionData noTemplateData = null;

		try {
			noTemplateData = createNoTemplateDefinition();
		} catch (InvalidTemplateDefinitionDataException tdde) {
			// There is going to be no exception here, since we know the structure
			// of the "No Template" definition is going to be correct.
			log.trace("", tdde);
		}
		dataList.add(noTemplateData);

		log.debug("Finished creating the No Template Definition data");

		if (false == _templateDirectory.isDirectory()) {
			TemplateDefinitionData[] templateDefinitions = new TemplateDefinitionData[dataList.size()];

			for (int i = 0; i < dataList.size(); i++) {
				templateDefinitions[i] = dataList.get(i);
			}

			return templateDefinitions;
		}

		log.debug("Loading the template files.");

		// Load all template definition files from the _templateDirectory
		File[] listOfFiles = _templateDirectory.listFiles();

		for (File file : listOfFiles) {
			// Parse only the files with the .tdf extension
			String strName = file.getName();
			// The match is case-sensitive, so "A.TDF" is skipped.
			if (strName.endsWith(".tdf")) {
				BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));

				StringBuilder sb = new StringBuilder();

				while (true) {
					String strLine = br.readLine();

					// If there is no next line then we are done
					if (null == strLine) {
						br.close();
						break;
					}

					// Every line, including the last, ends with LS. parseData splits on it, and
					// the search below needs it to find the end of the TEMPLATE_FILE_PATH value.
					sb.append(strLine).append(LS);
				}

				String strContent = sb.toString();

				// Takes the first occurrence anywhere in the file, and the value is used
				// untrimmed. "TEMPLATE_FILE_PATH=receipt.tpl" resolves to receipt.tpl inside the
				// templates directory, while "= receipt.tpl" looks for " receipt.tpl". Files
				// without this key, or naming a missing file, are skipped without logging.
				int iPos = strContent.indexOf("TEMPLATE_FILE_PATH");
				if (-1 == iPos) {
					continue;
				}

				iPos = strContent.indexOf("=", iPos);
				if (-1 == iPos) {
					continue;
				}

				int iEnd = strContent.indexOf(LS, iPos);
				if (-1 == iEnd) {
					continue;
				}

				// Extract the file name of the template
				String strTemplateIn = strContent.substring(iPos + 1, iEnd);

				File templateFile = new File(_templateDirectory, strTemplateIn);
				if (false == templateFile.exists()) {
					continue;
				}

				TemplateDefinitionData tdd = new TemplateDefinitionData();

				try {
					tdd.parseData(sb.toString());
				} catch (InvalidTemplateDefinitionDataException tdde) {
					String strMsg = "The template is corrupt." + tdde.getMessage();
					log.error(strMsg, tdde);

					continue;
				}

				// Canonical path, later saved as TEMPLATE_FILE_PATH.
				tdd.setTemplateFilePath(IOUtils.getCanonicalPath(templateFile));

				dataList.add(tdd);
			}
		}

		log.debug("Finished loading the template files.");

		// Convert from List<TemplateDefinitionData> to TemplateDefinitionData[]
		TemplateDefinitionData[] templateDefinitions = new TemplateDefinitionData[dataList.size()];

		for (int i = 0; i < dataList.size(); i++) {
			templateDefinitions[i] = dataList.get(i);
		}

		return templateDefinitions;
	}
}
