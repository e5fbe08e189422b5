# Run by Maven in generate-sources: unpacks the AARs into target/classes, makes R and the resource
# APK with Debian's aapt, and the view bindings (package databinding) from the layouts.
import glob, os, re, subprocess, zipfile
from xml.etree import ElementTree

T = os.path.abspath("target")
A = "{http://schemas.android.com/apk/res/android}"
res, packages = ["src/main/res"], []
for aar in sorted(glob.glob(T + "/aar/*.aar")):
    out = aar[:-4]
    zipfile.ZipFile(aar).extractall(out)
    zipfile.ZipFile(out + "/classes.jar").extractall(T + "/classes")
    packages.append(ElementTree.parse(out + "/AndroidManifest.xml").getroot().get("package"))
    res += glob.glob(out + "/res")
    for xml in glob.glob(out + "/res/values*/*.xml"):  # aapt1 knows neither <id name> nor lStar
        text = re.sub(r".*android:lStar.*\n", "", open(xml).read())
        open(xml, "w").write(text.replace("<id name=", '<item type="id" name='))

os.makedirs(T + "/r", exist_ok=True)
subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-J", T + "/r", "-F", T + "/app.apk",
                "--extra-packages", ":".join(packages)] + sum([["-S", r] for r in res], []), check=True)
sources = glob.glob(T + "/r/**/R.java", recursive=True)
for source in sources:  # androidx.core still reads this field
    text = re.sub(r"(int ColorStateListItem_lStar = (\d+);)", r"\1 public static final int ColorStateListItem_android_lStar = \2;", open(source).read())
    open(source, "w").write(text)
subprocess.run(["javac", "-nowarn", "-d", T + "/classes"] + sources, check=True)
os.makedirs(T + "/classes/com/android/tools", exist_ok=True)
open(T + "/classes/com/android/tools/test_config.properties", "w").write("android_resource_apk=" + T + "/app.apk\n")

os.makedirs(T + "/binding", exist_ok=True)
for layout in glob.glob("src/main/res/layout/*.xml"):
    name = os.path.basename(layout)[:-4]
    cls = name.title().replace("_", "") + "Binding"
    root = ElementTree.parse(layout).getroot()
    kind = lambda e: e.tag if "." in e.tag else "android." + ("view." if e.tag == "View" else "widget.") + e.tag
    fields = "".join(f"    val {i}: {kind(e)} = root.findViewById(com.taltezo.klian.R.id.{i})\n"
                     for e in root.iter() for i in [e.get(A + "id", "")[5:]] if i)
    open(f"{T}/binding/{cls}.kt", "w").write(
        f"package databinding\n\nclass {cls}(val root: {kind(root)}) {{\n{fields}    companion object {{\n"
        f"        fun inflate(inflater: android.view.LayoutInflater) =\n"
        f"            {cls}(inflater.inflate(com.taltezo.klian.R.layout.{name}, null) as {kind(root)})\n    }}\n}}\n")
