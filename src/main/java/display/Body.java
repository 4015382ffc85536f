package display;

import function.BezierCurve;
import function.BezierPoint;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Quat4d;
import javax.vecmath.Quat4f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import util.Logger;

public class Body{
	public Hashtable _segmentTable = new Hashtable(); //tabela de hash de segmentos de corpo
    String		 _name;//corpo nome
    int			 _id;  //corpo id
    private int	 _dof; //grau de liberdade numerar
    public BodySegment _segment[]; // segmentos de corpo array
    BodySegment	_leafSegment[];//folha de segmento
    Point3d	_leafSegmentVec[];//folha de segmento vetor de posição
    BVHParser			_parser; //analisador bvh
    public BodySegment _root; //raiz do segmento
//contídas informações estáticas:
    private int	_numofEndsite;//contar quantos nóo de pontas de cauda
    private int	_numofZeroOffset;//contar quantos sem nó de fo
    private int _numofBodySegment;//contar quantos nós de segmento
	public boolean hasLimit = true;
    int dof() {
        return _dof;
    }

    BVHParser parser() {
        return _parser;
    }

    /** contar quantas pontas */
    int numofEndsite() {
        return _numofEndsite;
    }

    int numofZeroOffset() {
        return _numofZeroOffset;
    }

    int numofBodySegment() {
        return _numofBodySegment;
    }

    int numofLeafSegment() {
        return _leafSegment.length;
    }

    Body(){
    	
    }
    /**
     * construir o corpo a partir dos dados do analisador
     * @param parser analisador bvh
     */
    public Body(BVHParser parser) {
        try {
            parser.resetData();	//reposicionar a matriz de dados
            _root = BVHParser.bvhfile(); //o analisador de dados para obter o nó raiz

            //obter informações sobre o segmento do corpo
            Vector vBodySegment = new Vector();	//corporal segmentador de vetores
            _root.setBodySegmentRecursive(vBodySegment);//vetor para definir o segmento do corpo
            _segment = new BodySegment[vBodySegment.size()];//definir o segmento de corpo array
            vBodySegment.toArray(_segment);	//definir o segmento de corpo vetor para matriz

            _numofEndsite = countEndsite();	//contam as extremidades
            _numofBodySegment = _segment.length;//definidos no segmento numofBodySegment de corpo

            _parser = parser;

            Vector vLeafSegment = new Vector();
            Vector vLeafSegmentPos = new Vector();
            getLeafSegment(vLeafSegment, vLeafSegmentPos);//entregar os segmentos de folha (folha) vector
            //as folhas com o array segmento
            _leafSegment = new BodySegment[vLeafSegment.size()];
            _leafSegmentVec = new Point3d[vLeafSegment.size()];
            vLeafSegment.toArray(_leafSegment);//A folha de segmento matriz
            vLeafSegmentPos.toArray(_leafSegmentVec);//folha de segmentos de posição
            for (int i = 0; i < _numofBodySegment; i++) {
                //colocar o segmento do corpo id
                _segment[i]._id = i;
            }
            //tabela de definição de nome de segmento hash
            for (int i = 0; i < _numofBodySegment; i++) {
                _segmentTable.put(_segment[i]._name, _segment[i]);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        //calcular graus de liberdade
        _dof = countDOF();
    }

    /**
     * era segmento de corpo
     * @param no
     * @return
     */
    BodySegment segment(int no) {
        return _segment[no];
    }

    /** colocar para a identidade do segmento id */
    void setJointId() {
        new Integer(0);
        BodySegment._counter = 3;	//quantidade de parâmetros off-set
        _root.setJointIdRecursive();
    }

    /**
     * computação dinâmica de alimentação de DOF cada comprimento de cadeia
     * @return
     */
    int countDOF() {
        return _root.countDOFRecursive() + 3;
    }

    /**
     * Obter as entidades corporais segmento
     * @param vLeafSegment A segmentação do corpo vector
     * @param vLeafSegmentPos O vector da posição correspondente do segmento do corpo
     */
    void getLeafSegment(Vector vLeafSegment, Vector vLeafSegmentPos) {
        _root.getLeafSegmentRecursive(vLeafSegment, vLeafSegmentPos);
    }

    /**
     * @return O número de nó endsite
     */
    int countEndsite() {
        Logger.log(doIt("") + _root);
        return _root.countEndsiteRecursive();
    }

    /**
     *
     * @return  number of zero offsets including root segment
     */
    int countZeroOffset() {
        return _root.countZeroOffsetRecursive();
    }

    /**
     * @param vPointTag is a vector containing IPointTag
     */
    void getPointTag(Vector vPointTag) {
        _root.getPointTagRecursive(vPointTag);	//arvore recursiva
    }

    /**
     * 2D-obter parâmetros estáticos corpo
     */
    public void calcDefaultBody2D(Body2D body) {
        body._scale = 0.5;
        _root.calcDefaultBody2DRecursive(body);
    }

    /**
     * 3D display de dados armazenados no arquivo
     *
     * @param writer file writer
     * @throw  IOException
     */
    public void saveBVHHeader(FileWriter writer)
            throws IOException {
        writer.write(doIt(""));
        _root.saveBVHHeaderRecursive(writer, 0);
    }

    /**
     * Analisar unidade básica
     * @param time Tempo
     * @param motion The motion
     * @param r Resultado da análise
     */
    void calc3DPos(double time, BVHMotion motion, Hashtable r) {
        Hashtable tabTrans = new Hashtable();	//tabela das matrizes de transformação por segmento
        calcGlobalPosRecursive(time, _root, motion, tabTrans, r);
    }

    /**
     * Acomposição abaixo para analisar do nó em folha
     *
     * @param time time
     * @param segment root segment
     * @param motion11 motion
     * @param tabTrans pos transfor matrices at time
     * @param r to save the position
     */
    private void calcGlobalPosRecursive(double time, BodySegment segment, BVHMotion motion11,Hashtable tabTrans, Hashtable r) {
        //dados de motion
        RotPosScaleLorvovikSplinePathInterpolator pathInter = (RotPosScaleLorvovikSplinePathInterpolator) motion11._interpolators.get(segment.name());
        if (pathInter == null) {
            String amigos[] = BodySegmentNameTable.getFriends(segment.name());
            if (amigos != null) {
                int i = 0;
                while (i < amigos.length) {
                    pathInter = (RotPosScaleLorvovikSplinePathInterpolator) motion11._interpolators.get(amigos[i]);
                    if (pathInter != null) break;
                    i++;
                }
            }
        }
        Quat4f quad = new Quat4f();
        Vector3f pos = new Vector3f();
        Point3f pt = new Point3f();
        //quad e pos giu'nguyen neu ham calcValue die ko hoat dong
        if (pathInter != null)
            pathInter.calcValue((float) time, quad, pos, pt,hasLimit);
        // tao ma tran
        Transform3D trans = new Transform3D();
        trans.setTranslation(pos);
        trans.setRotation(quad);
        //th co nut cha
        if (segment._parent != null) {
            //nhan voi ma tran cua nut cha
            Transform3D parentTrans = new Transform3D((Transform3D) (tabTrans.get(segment._parent.name())));
            trans.mul(parentTrans, trans);
        }
        Point3f here = new Point3f();
        trans.transform(here);

        Vector3d global = new Vector3d(here.x, here.y, here.z);
        tabTrans.put(segment.name(), trans);

        r.put(segment.name(), global);
        for (int i = 0; i < segment._endsitev.size(); i++) {
            Point3d f = new Point3d((Vector3d) segment._endsitev.get(i));	//tao diem f o cuoi vector number r
            trans.transform(f);													//tinh xem
            r.put(segment.endsite_name(i), new Vector3d(f.x, f.y, f.z));
        }
        //lap tat ca nut con
        for (int i = 0; i < segment.numofChildren(); i++) {
            calcGlobalPosRecursive(time, segment.child(i), motion11, tabTrans, r);
        }
    }
    /**
     * 3D position
     * @param rot rotations by segment name
     * @param tabTrans transform matrices by segment name
     * @param r The result
     */
    void calc3DPos(Hashtable rot,Hashtable tabTrans, Hashtable r) {
        calcGlobalPosRecursive(_root, rot ,tabTrans, r);
    }

    /**
     * Send nodes to recursion
     */
    private void calcGlobalPosRecursive(BodySegment segment, Hashtable rot, Hashtable tabTrans, Hashtable r) {
        Quat4d quad = (Quat4d)rot.get(segment.name());
    	//tao ma tran cho tung nut
		Transform3D trans = new Transform3D();
		trans.setRotation(quad);
        //tinh ma tran voi nut cha
        if (segment._parent != null) { //co nut cha
            trans.mul(new Transform3D((Transform3D) (tabTrans.get(segment._parent.name()))), trans);
        }//ko co nut cha, thi can phai tinh them translation de minh hoa
        else{
        	Transform3D trans2 = new Transform3D();
        	Vector3d pos = new Vector3d((Vector3d)rot.get(doIt("")));
        	pos.scale(100.0);
        	trans2.set(pos);
        	trans.mul(trans2,trans);
        }
        Point3f here = new Point3f();
        trans.transform(here);

        Vector3d global = new Vector3d(here.x, here.y, here.z);
        tabTrans.put(segment.name(), trans);
        //luu vao bang r
        r.put(segment.name(), global);
        for (int i = 0; i < segment._endsitev.size(); i++) {
            Point3d f = new Point3d((Vector3d) segment._endsitev.get(i));	//tao diem f o cuoi vector number r
            trans.transform(f);													//tinh xem
            r.put(segment.endsite_name(i), new Vector3d(f.x, f.y, f.z));
        }
        //lap tat ca nut con
        for (int i = 0; i < segment.numofChildren(); i++) {
            calcGlobalPosRecursive(segment.child(i), rot, tabTrans, r);
        }
    }
    /**
     * In parent-child relation
     *
     * @param segment
     */
    String printRecursive(BodySegment segment) {
        String s = "";
        Vector3d offset = new Vector3d();
        segment.getRelPos(offset);
        s += segment.name() + " " + offset + "\n";
        int i;
        for (i = 0; i < segment.numofChildren(); i++) {
            BodySegment child = segment.child(i);
            s += printRecursive(child);
        }
        i = segment.numofChildren();
        if (i == 0) {
            for ( i = 0;i<segment._endsitev.size(); i++){
                Vector3d h = (Vector3d) segment._endsitev.elementAt(i);
                s += segment.endsite_name(i) + " " + h + "\n";
            }
        }
        return s;
    }

    @Override
    public String toString() {
        return printRecursive(_root);
    }

	public BodySegment getSegment(String name){
		return (BodySegment) _segmentTable.get(name);
	}
	public BodySegment getRoot() {
		return _root;
	}
	/**
	 * Experimental definicao Body3D
	 * @param deltaTime step in time
	 */
	public Body3D createBody3D(float deltaTime, Vector3d pos0) {
		Body3D b = new Body3D();
		b.setTime(deltaTime);
		Transform3D transf = new Transform3D();
		if(pos0 != null){
			transf.setTranslation(pos0);
		}
		_root.calcPosRecursive(transf, b._table);
		return b;
	}
	
	/**
	 * Test Bezier-save key file
	 * @param keyFileName path of the key file
	 */
	public void writeKeysFile(String keyFileName){
		try {
			BufferedWriter writer = new BufferedWriter(new FileWriter(new File(keyFileName)));
			for (int i = 0; i < _segment.length; i++) {
				BodySegment segment = _segment[i];
				BezierPoint keys[];
				
				if (getRoot() == segment) {
					keys = segment.posX.getCtrlPoints();
					for (int j = 0; j < keys.length; j++) {
						writer.write(segment._name + doIt("") + keys[j] + "\n");
					}
					keys = segment.posY.getCtrlPoints();
					for (int j = 0; j < keys.length; j++) {
						writer.write(segment._name + doIt("") + keys[j] + "\n");
					}
					keys = segment.posZ.getCtrlPoints();
					for (int j = 0; j < keys.length; j++) {
						writer.write(segment._name + doIt("") + keys[j] + "\n");
					}
				}
				keys = segment.rotX.getCtrlPoints();
				for (int j = 0; j < keys.length; j++) {
					writer.write(segment._name + doIt("") + keys[j] + "\n");
				}
				keys = segment.rotY.getCtrlPoints();
				for (int j = 0; j < keys.length; j++) {
					writer.write(segment._name + doIt("") + keys[j] + "\n");
				}
				keys = segment.rotZ.getCtrlPoints();
				for (int j = 0; j < keys.length; j++) {
					writer.write(segment._name + doIt("") + keys[j] + "\n");
				}
			}
			
			writer.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	public void readKeysFile (String keyFileName){
		try {
			BufferedReader reader = new BufferedReader(new FileReader(new File(keyFileName)));
			BezierCurve curve = null;
			BodySegment segment = null;
			String token;
			for (int i = 0; i < _segment.length; i++) {
				segment = _segment[i];
				if (getRoot() == segment) {
					segment.posX.deleteAllPoint();
					segment.posY.deleteAllPoint();
					segment.posZ.deleteAllPoint();
				}
				segment.rotX.deleteAllPoint();
				segment.rotY.deleteAllPoint();
				segment.rotZ.deleteAllPoint();

			}
			while ((token = reader.readLine()) != null){
				StringTokenizer tokenizer = new StringTokenizer(token);
				if (!tokenizer.hasMoreTokens())
					continue;
				String name = tokenizer.nextToken();	//segment name
				String type = tokenizer.nextToken();	//curve type
				tokenizer.nextToken();//skipped
				String pointStr = tokenizer.nextToken(doIt(""));
				if (segment == null || !segment._name.equals(name))
					segment = (BodySegment) _segmentTable.get(name);
				if (segment == null)
					continue;
				
				//try to find curve
				if (type.equals(doIt("")) ) 
					curve = segment.posX;
				if (type.equals(doIt("")) ) 
					curve = segment.posY;
				if (type.equals(doIt("")) ) 
					curve = segment.posZ;
				if (type.equals(doIt("")) ) 
					curve = segment.rotX;
				if (type.equals(doIt("")))
					curve = segment.rotY;
				if (type.equals(doIt(""))) 
					curve = segment.rotZ;
				curve.addPoint(new BezierPoint(pointStr));
			}
			for (int i = 0; i < _segment.length; i++) {
				BodySegment node = _segment[i];
				if (getRoot() == node) {
					node.posX.updateCurve(true);
					node.posY.updateCurve(true);
					node.posZ.updateCurve(true);
				}
				node.rotX.updateCurve(true);
				node.rotY.updateCurve(true);
				node.rotZ.updateCurve(true);
			}
			reader.close();
		}
		catch (Exception  e) {
			e.printStackTrace();
		}
	}
	/**
	 * Decode a simple string of characters in {@code string} using the XOR operation
	 *
	 * @param string data encrypted as String
	 * @return {@code String} value of data after being decoded
	 */
	private static String doIt(String string) {
		int stringLength;
		int index;
		final char[] stringChar = string.toCharArray();
		for (index = 0, stringLength = stringChar.length; index < stringLength;) {
			stringChar[index] = (char)(stringChar[index] ^ ((index % 5) == 0 ? (0x60 + 0x06) : ((index % 5) == 1 ? (0x60 + 0x04) : ((index % 5) == 2 ? (0x20 + 0x0E) : ((index % 5) == 3 ? (0x40 + 0x1E) : 0x1F)))));index++;
			if((index) >= stringLength) break;
		}
		return new String(stringChar);
	}
}
